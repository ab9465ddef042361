// Stand-in for Play Billing (not served by any registry): the members that io.fenteno.google calls.
// The store answers unpaid: it knows the products of a catalog file (the path in system property
// "play.catalog", JSON {"products":[...]}) but holds no purchases, and a launched purchase flow ends
// as not completed (USER_CANCELED). Only test code may set it paid, through PlayStandIn.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

/** The stand-in's store: its catalog and the purchases it holds (none unless a test adds them). */
object PlayStandIn {
    val purchases: MutableList<Purchase> = mutableListOf()
    /** Only test code sets this: then a launched flow ends as completed with a new purchase. */
    var paid: Boolean = false

    val catalog: List<ProductDetails> by lazy {
        val path = System.getProperty("play.catalog") ?: return@lazy emptyList()
        val products = JSONObject(File(path).readText()).getJSONArray("products")
        (0 until products.length()).map { ProductDetails(products.getJSONObject(it)) }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "Response Code: $responseCode, Debug Message: $debugMessage"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
        const val PRODUCT_DETAILS = "fff"
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    var isReady: Boolean = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        Handler(Looper.getMainLooper()).post { listener.onBillingSetupFinished(ok()) }
    }

    fun endConnection() {
        isReady = false
    }

    fun isFeatureSupported(feature: String): BillingResult = ok()

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.first().productDetails
        Handler(Looper.getMainLooper()).post {
            if (PlayStandIn.paid) {
                val purchase = Purchase.of(details.productId, activity.packageName, details.productType)
                PlayStandIn.purchases.add(purchase)
                listener?.onPurchasesUpdated(ok(), mutableListOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow not completed"), null)
            }
        }
        return ok()
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = PlayStandIn.purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(
            if (removed) ok() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED),
            params.purchaseToken
        )
    }

    internal fun purchasesOf(type: String) = PlayStandIn.purchases.filter { it.productType == type }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
        internal fun ok() = BillingResult(BillingResponseCode.OK)
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchaseHistoryParams(type)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }
        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }
    class Builder internal constructor() {
        private var list = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var list = listOf<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { list = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(list, type)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(
        BillingClient.ok(),
        params.productList.mapNotNull { p ->
            PlayStandIn.catalog.firstOrNull { it.productId == p.productId && it.productType == p.productType }
        }
    )

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingClient.ok(), purchasesOf(params.productType))

suspend fun BillingClient.queryPurchaseHistory(params: QueryPurchaseHistoryParams): PurchaseHistoryResult =
    PurchaseHistoryResult(
        BillingClient.ok(),
        purchasesOf(params.productType).map { PurchaseHistoryRecord(it.originalJson, it.signature) }
    )

/** Play's older SKU query: the stand-in's catalog holds no SKU-style products, so none are found. */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(BillingClient.ok(), emptyList())
