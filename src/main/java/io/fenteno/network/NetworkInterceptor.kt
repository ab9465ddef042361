/*
 * Adds the SDK's identifying headers to every API request and throttles repeated calls to a few
 * endpoints. intercept first fills the header builder and then loads the throttle threshold from
 * the stored configuration. Next it rejects a call that repeats the last restricted URL too soon
 * and records any restricted URL. Last, it proceeds with the rebuilt request. The last restricted
 * request is held in the companion object, so every instance of this class shares it.
 */
package io.fenteno.network

import android.content.Context
import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYStoreManager
import io.fenteno.storage.PLYStorage
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

@ExcludeGenerated
internal class NetworkInterceptor(
    private val context: Context,
    private val storage: PLYStorage,
) : Interceptor {

    companion object {
        /**
         * URL and wall-clock time in milliseconds of the most recent request whose URL matched a
         * restricted entry.
         */
        var lastRequest: Pair<String, Long>? = null
        const val DEFAULT_REQUEST_THRESHOLD: Double = 1.0
    }

    /**
     * Stays at the default until the first intercept reads the configured value. If the
     * configuration also returns 1.0, it is read again on every call.
     */
    private var limitationThreshold = DEFAULT_REQUEST_THRESHOLD

    private fun addHeaders(builder: Request.Builder) {

        with(builder) {
            addHeader("Accept-Language", getLanguage())
            addHeader("X-API-VERSION", "4")

            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            val packageName = packageInfo?.packageName ?: ""
            // The name of the package ID header follows the store type. Any store other than
            // Huawei or Amazon, null included, uses the Android header.
            if (PLYStoreManager.getStoreType() == StoreType.HUAWEI_APP_GALLERY) {
                addHeader("X-HUAWEI-APP-PACKAGE-ID", packageName)
            } else if (PLYStoreManager.getStoreType() == StoreType.AMAZON_APP_STORE) {
                addHeader("X-AMAZON-APP-PACKAGE-ID", packageName)
            } else {
                addHeader("X-ANDROID-APP-PACKAGE-ID", packageName)
            }

            Fenteno.apiKey?.let {
                addHeader("X-API-KEY", it)
            }

            packageInfo?.let {
                it.versionName?.let {
                    addHeader("X-APPLICATION-VERSION", it)
                }
            }

            addHeader("X-SDK-VERSION", "4.3.3")

            Fenteno.sdkBridgeVersion?.let {
                addHeader("X-SDK-BRIDGE-VERSION", it)
            }
            addHeader("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)
            addHeader("X-USER-ANONYMOUS-ID", Fenteno.anonymousUserId)
            addHeader("X-SDK-RUNNING-MODE", Fenteno.runningMode.name)

            PLYStoreManager.getStoreType()?.let {
                addHeader("X-STORE-NAME", it.toString())
            }

            // Adding X-USER-VENDOR-ID and X-IS-LOGGED-IN headers
            storage.vendorUserIdEncoded?.let {
                // addHeader returns the builder and never null, so the elvis branch runs only when
                // no vendor ID is stored. With an ID, both headers are sent and logged-in is 1;
                // without one, only logged-in 0 is sent.
                addHeader("X-USER-VENDOR-ID", it)
                addHeader("X-IS-LOGGED-IN", "1")
            } ?: addHeader("X-IS-LOGGED-IN", "0")
        }
    }

    /**
     * Example: a language of pt_BR becomes pt-br for matching. If the regional languages contain
     * pt-BR in any case, the header is pt_BR with its underscore; otherwise it is just pt. The
     * codes iw, in and ji are sent as the strings Locale builds for he, id and yi.
     */
    private fun getLanguage() : String {
        val currentLocale = Fenteno.language
        val regionalISOs = storage.configuration.regionalLanguages
        val localeIso = currentLocale.toString().lowercase().replace("_", "-")
        val hasFoundRegionalISO = regionalISOs.firstOrNull { it.lowercase() == localeIso } != null
        return when {
            hasFoundRegionalISO -> currentLocale.toString()
            currentLocale.language == Locale("iw").language -> {
                Locale("he").toString()
            }
            currentLocale.language == Locale("in").language -> {
                Locale("id").toString()
            }
            currentLocale.language == Locale("ji").language -> {
                Locale("yi").toString()
            }
            else -> currentLocale.language
        }
    }

    /**
     * Returns the first list entry found anywhere in the URL, ignoring case, or null if none is
     * found. For example, a URL containing users/transfers gives users/transfers.
     */
    private fun urlWithRestriction(url: String) : String? {
        val restrictedURL = arrayListOf(
            "configuration",
            "user_purchases",
            "/presentations/",
            "users/transfers"
        )
        for (restriction in restrictedURL) {
            if (url.contains(restriction, true)) return restriction
        }
        return null
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        // Header errors are logged rather than thrown, and headers added before the failure stay
        // on the request.
        try {
            addHeaders(builder)
        }catch (e: Throwable) {
            PLYLogger.e("Error building headers",e)
        }

        if (limitationThreshold == DEFAULT_REQUEST_THRESHOLD) {
            limitationThreshold = storage.configuration.requestLimitationThreshold
        }

        // With the default threshold of 1.0, only a repeat within the same millisecond is blocked.
        // With a threshold of 1000, the same configuration URL 400 ms later throws and reports
        // configuration; /presentations/ is reported as presentations.
        if ((lastRequest?.first == chain.request().url.toString()) &&
                 (System.currentTimeMillis() - (lastRequest?.second ?: 0L)) < limitationThreshold
        ) {
            val restriction = urlWithRestriction(chain.request().url.toString())
                ?.replace("/","")
            PLYLogger.internalLog("Too many calls on $restriction", null, LogLevel.ERROR)
            throw TooManyRequestException("Too many calls on $restriction")
        }

        // Only restricted URLs are recorded, so calls to other URLs leave the last restricted
        // entry in place.
        if (urlWithRestriction(chain.request().url.toString()) != null) {
            lastRequest = Pair(
                first = chain.request().url.toString(),
                second = System.currentTimeMillis()
            )
        }

        return chain.proceed(
            builder.build()
        )
    }
}
