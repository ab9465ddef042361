/*
 * Declares the HTTP routes the SDK calls and wraps each one in a suspend method that builds a
 * Retrofit proxy from networkService and forwards the arguments. Most wrappers hand the raw
 * Response back so callers check status and body themselves. getConfiguration is the exception: on
 * success it stores the configuration and products in PLYManager.storage, and on any other status
 * it throws PLYError.Network. App-scoped routes carry Fenteno.apiKey run through sha1() as a path
 * segment. Play Store, Amazon and Huawei each have their own routes, and an auto flag chooses
 * between the synchronize and observe routes.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYConfigurationResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYUserTransferResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal class PLYApiRepository(
    private val networkService: NetworkService
) {

    /**
     * Relative paths resolve against the base URL of networkService.retrofit. Because each suspend
     * method returns Response, a non-2xx status arrives as an unsuccessful Response instead of an
     * exception; transport failures still throw.
     */
    interface ApiService {

        @GET("receipts/{id}")
        suspend fun checkReceipt(@Path("id") id: String): Response<PLYReceiptResponse>

        @GET("app/{sha1}/configuration")
        suspend fun getConfiguration(
            @Path("sha1") sha1: String,
            @Header("Cache-Control") cacheControl: String?
        ): Response<PLYConfigurationResponse>

        @GET("user_purchases")
        suspend fun getInternalPurchases(): Response<PLYPurchaseResponse>

        @GET("app/{sha1}/presentations/{presentationId}")
        suspend fun getPresentation(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false
        ): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations/{presentationId}/for_plan/{planId}")
        suspend fun getPresentationForPlan(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Path("planId") planId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false
        ): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations/{presentationId}/for_product/{productId}")
        suspend fun getPresentationForProduct(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String,
            @Path("productId") productId: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false
        ): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations_preview/{presentationId}")
        suspend fun getPresentationPreview(
            @Path("sha1") sha1: String,
            @Path("presentationId") presentationId: String
        ): Response<PLYPresentationResponse>

        @GET("app/{sha1}/paab/user_purchases")
        suspend fun getPurchases(@Path("sha1") sha1: String): Response<PLYPurchaseResponse>

        @GET("users/is_transferred")
        suspend fun isTransferred(): Response<PLYUserTransferResponse>

        @POST("playstore/purchases/restore")
        suspend fun restorePurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/observe")
        suspend fun syncPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("amazon/purchases/observe")
        suspend fun syncPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/synchronize")
        suspend fun syncPurchaseAuto(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/synchronize")
        suspend fun syncPurchaseAutoHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/observe")
        suspend fun syncPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("users/transfers")
        suspend fun transfers(): Response<Void>

        @POST("playstore/purchases")
        suspend fun verifyPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("amazon/purchases")
        suspend fun verifyPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases")
        suspend fun verifyPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>
    }

    /**
     * receiptId fills the {id} segment as given; this route carries no key hash.
     */
    suspend fun checkReceipt(receiptId: String): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.checkReceipt(receiptId)
    }

    /**
     * invalidateCache true sends Cache-Control no-cache, and false sends an empty value. The
     * Response is returned only on success; every other status ends in a throw.
     */
    suspend fun getConfiguration(invalidateCache: Boolean = false): Response<PLYConfigurationResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)

        // A null apiKey gives an empty sha1 segment.
        val response = apiService.getConfiguration(
            Fenteno.apiKey?.sha1() ?: "",
            if (invalidateCache) "no-cache" else ""
        )

        if (response.isSuccessful) {
            PLYLogger.d("Configuration fetched")
            // Success overwrites the stored configuration and products. A missing body stores a
            // default PLYConfiguration and an empty product list rather than keeping the older
            // values.
            PLYManager.storage.apply {
                configuration =
                    response.body()?.configuration ?: PLYConfiguration()
                products = response.body()?.products ?: listOf()
            }
            return response
        } else {
            // The error body is read once into a local because an OkHttp response body can be
            // consumed only once. The same text is then used for both the log and the thrown
            // message.
            val errorBody = response.errorBody()?.string()
            PLYLogger.e("Configuration could not be loaded: $errorBody")
            // A 521 status throws at once with its own message and skips the generic throw. A 403
            // clears PLYManager.storage and then falls through to the generic throw, so it still
            // fails. Any other code goes straight to the generic throw.
            when (response.code()) {
                521 -> throw PLYError.Network(response.code(), "Too many calls to start SDK")
                403 -> {
                    PLYLogger.e("Access forbidden, check your API key")
                    PLYManager.storage.clear()
                }
            }
            // A null or blank error body becomes a null message; for example, an empty 500
            // response throws Network(500, null).
            throw PLYError.Network(
                response.code(),
                errorBody.takeUnless(String?::isNullOrBlank)
            )
        }
    }

    /**
     * Unlike getPurchases, this route has no sha1 segment.
     */
    suspend fun getInternalPurchases(): Response<PLYPurchaseResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.getInternalPurchases()
    }

    /**
     * Loads a presentation by id, optionally narrowed to a product or a plan.
     * isTypedPaywallSupported is forwarded on all three routes.
     */
    suspend fun getPresentation(
        presentationId: String?,
        productId: String? = null,
        planId: String? = null,
        isTypedPaywallSupported: Boolean = false
    ): Response<PLYPresentationResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)

        // A null or empty presentationId falls back to "ply_default", so "" and null request the
        // same presentation.
        val loadingPresentationId = presentationId?.takeIf { it.isNotEmpty() } ?: "ply_default"
        val sha1 = Fenteno.apiKey?.sha1() ?: ""

        // productId wins over planId: with productId "p1" and planId "m1" the request goes to
        // .../for_product/p1 and the plan is ignored. The plain presentation route is used only
        // when both are null.
        return when {
            productId != null -> apiService.getPresentationForProduct(
                sha1,
                loadingPresentationId,
                productId,
                isTypedPaywallSupported
            )
            planId != null -> apiService.getPresentationForPlan(
                sha1,
                loadingPresentationId,
                planId,
                isTypedPaywallSupported
            )
            else -> apiService.getPresentation(sha1, loadingPresentationId,isTypedPaywallSupported)
        }
    }

    /**
     * Uses the same id fallback as getPresentation, but on the presentations_preview route, with
     * no product or plan variants and no header.
     */
    suspend fun getPresentationPreview(presentationId: String?): Response<PLYPresentationResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)

        val loadingPresentationId = presentationId?.takeIf { it.isNotEmpty() } ?: "ply_default"
        val sha1 = Fenteno.apiKey?.sha1() ?: ""

        return apiService.getPresentationPreview(sha1, loadingPresentationId)
    }

    /**
     * Fetches purchases for the key hash through the paab route.
     */
    suspend fun getPurchases(): Response<PLYPurchaseResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        val sha1 = Fenteno.apiKey?.sha1() ?: ""
        return apiService.getPurchases(sha1)
    }

    /**
     * Sends no key hash and no body.
     */
    suspend fun isUserTransferred(): Response<PLYUserTransferResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.isTransferred()
    }

    suspend fun restorePurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.restorePurchase(receiptBody)
    }

    /**
     * auto true posts to the Play Store synchronize route, false to the observe route; the body is
     * sent unchanged.
     */
    suspend fun syncPurchase(
        receiptBody: PLYPurchaseReceiptBody,
        auto: Boolean
    ): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return when {
            auto -> apiService.syncPurchaseAuto(receiptBody)
            else -> apiService.syncPurchase(receiptBody)
        }
    }

    /**
     * The store country comes from the receipt inside the body. A null receipt or country yields a
     * null header value, which Retrofit leaves out of the request.
     */
    suspend fun syncPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.syncPurchaseAmazon(
            receiptBody.receipt?.amazonUserCountry,
            receiptBody
        )
    }

    /**
     * This is the Huawei counterpart of syncPurchase: auto picks synchronize, otherwise observe.
     */
    suspend fun syncPurchaseHuawei(
        receiptBody: PLYPurchaseReceiptBody,
        auto: Boolean
    ): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return when {
            auto -> apiService.syncPurchaseAutoHuawei(receiptBody)
            else -> apiService.syncPurchaseHuawei(receiptBody)
        }
    }

    /**
     * Posts with no body; the Response<Void> carries only status and headers.
     */
    suspend fun transfers(): Response<Void> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.transfers()
    }

    /**
     * The verify routes post to each store's plain purchases path, which is separate from the
     * observe, synchronize and restore routes.
     */
    suspend fun verifyPurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.verifyPurchase(receiptBody)
    }

    /**
     * Takes the country header from the receipt the same way syncPurchaseAmazon does.
     */
    suspend fun verifyPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.verifyPurchaseAmazon(
            receiptBody.receipt?.amazonUserCountry,
            receiptBody
        )
    }

    /**
     * Posts to huawei/purchases with no extra header.
     */
    suspend fun verifyPurchaseHuawei(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        val apiService = networkService.retrofit.create(ApiService::class.java)
        return apiService.verifyPurchaseHuawei(receiptBody)
    }
}
