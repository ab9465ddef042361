// Stand-in for Play Billing (not served by any registry): a purchase the stand-in's store holds
// (only test code gives it any), and a record of the purchase history.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String> = json.getJSONArray("productIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
    val purchaseToken: String = json.getString("purchaseToken")
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val packageName: String = json.optString("packageName")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val quantity: Int = json.optInt("quantity", 1)
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    val isAutoRenewing: Boolean = json.optBoolean("autoRenewing")
    /** 1 purchased, 2 pending, as Play's raw JSON writes them. */
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    internal val productType: String = json.optString("type")

    companion object {
        /** Builds a purchase of one product as the store records it (test code only). */
        @JvmStatic
        fun of(productId: String, packageName: String, type: String, state: Int = PurchaseState.PURCHASED) = Purchase(
            JSONObject()
                .put("productIds", JSONArray().put(productId))
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("orderId", "GPA." + UUID.randomUUID().toString().take(8))
                .put("packageName", packageName)
                .put("purchaseTime", System.currentTimeMillis())
                .put("quantity", 1)
                .put("acknowledged", false)
                .put("autoRenewing", type == BillingClient.ProductType.SUBS)
                .put("purchaseState", state)
                .put("type", type)
                .toString(),
            ""
        )
    }
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> = json.getJSONArray("productIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
    val purchaseToken: String = json.getString("purchaseToken")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val quantity: Int = json.optInt("quantity", 1)
}
