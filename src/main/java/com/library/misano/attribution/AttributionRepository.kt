/*
 * Decides once per install whether the user arrived organically or through a campaign link, and
 * reports the answer as analytics user properties. fetchAndStoreAttribution first reads a stored
 * status, and if one exists it replays the stored values into AnalyticsService without any network
 * call. Otherwise it builds an AttributionRequest from a device fingerprint, user data and IDs,
 * and sends it through retryApiCall and safeApiCall. On success, processAttribution saves the
 * status and sets the properties. Failed requests save nothing, so a later call tries again.
 */
package com.library.misano.attribution

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import com.library.misano.analytics.AnalyticsService
import com.library.revenew.network.NetworkResult
import com.library.revenew.network.retryApiCall
import com.library.revenew.network.safeApiCall
import com.library.misano.storage.StorageExtensions.getAttributionCampaignId
import com.library.misano.storage.StorageExtensions.getAttributionSource
import com.library.misano.storage.StorageExtensions.getAttributionStatus
import com.library.misano.storage.StorageExtensions.saveAttributionCampaignId
import com.library.misano.storage.StorageExtensions.saveAttributionSource
import com.library.misano.storage.StorageExtensions.saveAttributionStatus
import com.library.misano.utils.SdkLogger
import com.rudderstack.android.sdk.core.RudderClient
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no mutable state of its own; saved attribution lives in storage reached through context,
 * and when rudderClient is null the request carries no anonymous ID.
 */
class AttributionRepository(
    private val apiService: AttributionApiService,
    private val context: Context,
    private val rudderClient: RudderClient?
) {
    private val TAG = "AttributionRepository"

    /**
     * A fresh fetch returns the raw network result, but when attribution was already stored the
     * result is a Success wrapping an all-null AttributionResponse, so callers cannot read
     * campaign data from the return value on later launches.
     */
    suspend fun fetchAndStoreAttribution(
        analytics: AnalyticsService,
        userId: String? = null,
        createdAt: Long? = null
    ): NetworkResult<AttributionResponse> {
        // A non-null stored status skips the rest of the method; only processAttribution writes
        // it, so only an earlier successful fetch can lead here.
        val existingStatus = getAttributionStatus(context)
        if (existingStatus != null) {
            SdkLogger.d(TAG, "Attribution already determined: $existingStatus")

            when (existingStatus) {
                AttributionStatus.ORGANIC -> {
                    SdkLogger.d(TAG, "Setting user property: rvn_link_status = Organic")
                    analytics.setUserProperty("rvn_link_status", "Organic")
                }
                AttributionStatus.NON_ORGANIC -> {
                    val campaignId = getAttributionCampaignId(context)
                    val source = getAttributionSource(context)
                    SdkLogger.d(TAG, "Setting user properties: rvn_link_status = Non-organic, campaign_id = $campaignId, source = $source")
                    analytics.setUserProperty("rvn_link_status", "Non-organic")
                    // A missing stored campaign ID or source is sent as an empty string rather
                    // than skipped, so non-organic users always get all three properties.
                    analytics.setUserProperty("rvn_link_campaign_id", campaignId ?: "")
                    analytics.setUserProperty("rvn_link_source", source ?: "")
                }
            }

            return NetworkResult.Success(
                AttributionResponse(null, null, null)
            )
        }

        SdkLogger.d(TAG, "Fetching attribution (first launch)...")

        // The request is built inside the block, so every run of the block collects the
        // fingerprint and IDs again instead of reusing one snapshot.
        val result = retryApiCall {
            safeApiCall {
                val request = buildAttributionRequest(userId, createdAt)
                apiService.getAttribution(request)
            }
        }

        when (result) {
            is NetworkResult.Success -> {
                processAttribution(result.data, analytics)
            }
            is NetworkResult.Error -> {
                // Error and Exception results are only logged and no status is saved, so the next
                // call fetches again.
                SdkLogger.w(TAG, "Attribution request failed: HTTP ${result.code} - ${result.message}")
            }
            is NetworkResult.Exception -> {
                SdkLogger.e(TAG, "Attribution fetch failed: ${result.throwable.message}", result.throwable)
            }
        }

        return result
    }

    /**
     * When createdAt is null the request carries a null user_created_at instead of a formatted
     * time.
     */
    private fun buildAttributionRequest(userId: String?, createdAt: Long?): AttributionRequest {
        val fingerprint = buildFingerprint()
        val userCreatedAt = createdAt?.let { timestampToRFC3339(it) }
        val deviceId = getDeviceId()
        val anonymousId = getAnonymousId()

        return AttributionRequest(
            fingerprint = fingerprint,
            userId = userId,
            createdAt = userCreatedAt,
            deviceId = deviceId,
            anonymousId = anonymousId
        )
    }

    private fun getDeviceId(): String? {
        return try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get device ID: ${e.message}")
            null
        }
    }

    private fun getAnonymousId(): String? {
        return try {
            // Get anonymousId from RudderStack SDK
            rudderClient?.getAnonymousId()
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to get anonymous ID from RudderStack: ${e.message}")
            null
        }
    }

    /**
     * Formats epoch milliseconds as UTC with second precision and a literal Z, so 0 becomes
     * 1970-01-01T00:00:00Z; if formatting throws, the output of Date.toString in the default zone
     * is sent instead.
     */
    private fun timestampToRFC3339(timestampMillis: Long): String {
        return try {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            dateFormat.format(java.util.Date(timestampMillis))
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to format timestamp to RFC3339: ${e.message}")
            java.util.Date(timestampMillis).toString()
        }
    }

    private fun buildFingerprint(): AttributionFingerprint {
        val displayMetrics = context.resources.displayMetrics
        val configuration = context.resources.configuration
        val isTabletDevice = isTablet()
        val timeZone = TimeZone.getDefault()
        // rawOffset is in milliseconds, so dividing by 60000 gives minutes, and the sign is then
        // flipped: a zone at UTC+2 gives 7200000 / 60000 = 120, which is sent as -120.
        val timezoneOffset = -(timeZone.rawOffset / 60000)
        val currentLocale = Locale.getDefault()
        // Language and country are joined with a dash, so a locale with no country yields a
        // trailing dash, as in en-.
        val locale = "${currentLocale.language}-${currentLocale.country}"
        val localeList = configuration.locales
        // Lists every locale in the user's configured list in order of preference, while locale
        // above holds only the JVM default.
        val allLocales = (0 until localeList.size()).map { index ->
            val loc = localeList.get(index)
            "${loc.language}-${loc.country}"
        }
        val platformString = getPlatformString()
        val systemVersion = Build.VERSION.RELEASE
        val colorDepth = getColorDepth()
        val pixelRatio = displayMetrics.density
        val cores = Runtime.getRuntime().availableProcessors()
        // Pixel sizes are converted to dp and truncated by toInt, so 2400 px at density 2.75 gives
        // 872.7, which is sent as 872.
        val heightDp = (displayMetrics.heightPixels / displayMetrics.density).toInt()
        val maxTouchPoints = getMaxTouchPoints()
        val timezone = timeZone.id
        val widthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()

        // Arguments are positional, so their order must match the AttributionFingerprint
        // constructor; the two flags after isTabletDevice are its negation and a constant false.
        return AttributionFingerprint(
            platformString,
            "Android",
            systemVersion,
            isTabletDevice,
            !isTabletDevice,
            false,
            colorDepth,
            pixelRatio,
            cores,
            heightDp,
            locale,
            allLocales,
            maxTouchPoints,
            timezone,
            timezoneOffset,
            widthDp
        )
    }

    private fun isTablet(): Boolean {
        try {
            val configuration = context.resources.configuration
            // Both tests must pass: the masked screen-size class must be LARGE or above, and the
            // smallest width must be at least 600 dp. A LARGE device with smallestScreenWidthDp
            // 599 therefore counts as not a tablet, and any exception also yields false.
            val screenSize = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val smallestScreenWidthDp = configuration.smallestScreenWidthDp

            val isLargeOrXLargeScreen =
                screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
            val isSmallestWidthAtLeast600Dp = smallestScreenWidthDp >= 600

            return isLargeOrXLargeScreen && isSmallestWidthAtLeast600Dp
        } catch (e: Exception) {
            return false
        }
    }

    private fun getColorDepth(): Int {
        return try {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = windowManager?.defaultDisplay
            if (display != null) {
                // Only four formats map to explicit depths; any other format, a missing display or
                // an exception gives 24.
                val pixelFormat = display.pixelFormat
                when (pixelFormat) {
                    PixelFormat.RGBA_8888 -> 32
                    PixelFormat.RGBX_8888 -> 32
                    PixelFormat.RGB_888 -> 24
                    PixelFormat.RGB_565 -> 16
                    else -> 24
                }
            } else {
                24
            }
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to detect color depth: ${e.message}")
            24 // Fallback
        }
    }

    private fun getPlatformString(): String {
        return try {
            // The first entry of SUPPORTED_ABIS is the device's preferred ABI; an empty array
            // gives unknown, and the catch branch returns a fixed string instead.
            val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
            primaryAbi
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to determine platform string: ${e.message}")
            "armv81"
        }
    }

    private fun getMaxTouchPoints(): Int {
        return try {
            val packageManager = context.packageManager
            // The checks run from the most capable feature down, because a device with a higher
            // multitouch feature also reports the lower ones, and reordering them would report too
            // few points. A device without multitouch reports 1, while an exception reports 5.
            when {
                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND) -> 5
                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) -> 3
                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) -> 2
                else -> 1
            }
        } catch (e: Exception) {
            SdkLogger.w(TAG, "Failed to detect touch points: ${e.message}")
            5 // Fallback
        }
    }

    /**
     * Runs only on a successful response; the status it writes is what makes later calls to
     * fetchAndStoreAttribution skip the network.
     */
    private fun processAttribution(attribution: AttributionResponse, analytics: AnalyticsService) {
        val utmCampaignId = attribution.utmCampaignId
        val utmSource = attribution.utmSource

        // Both values must be non-null for NON_ORGANIC; if only one is present, the user is stored
        // as ORGANIC and neither value is saved.
        if (utmCampaignId != null && utmSource != null) {
            SdkLogger.i(TAG, "Attribution: NON-ORGANIC (campaign_id=$utmCampaignId, source=$utmSource)")

            // Status, campaign ID and source are saved together, so the cached branch of
            // fetchAndStoreAttribution can later replay the same three user properties.
            saveAttributionStatus(context, AttributionStatus.NON_ORGANIC)
            saveAttributionCampaignId(context, utmCampaignId)
            saveAttributionSource(context, utmSource)

            analytics.setUserProperty("rvn_link_status", "Non-organic")
            analytics.setUserProperty("rvn_link_campaign_id", utmCampaignId)
            analytics.setUserProperty("rvn_link_source", utmSource)
        } else {
            SdkLogger.i(TAG, "Attribution: ORGANIC (campaign_id=$utmCampaignId, source=$utmSource)")

            saveAttributionStatus(context, AttributionStatus.ORGANIC)

            analytics.setUserProperty("rvn_link_status", "Organic")
        }
    }
}
