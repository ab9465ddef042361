// Stand-in for Play Billing (not served by any registry): a product of the stand-in's catalog, read
// from one JSON object {"productId","type","title","name","description",
// "oneTimePurchaseOfferDetails":{"formattedPrice","priceAmountMicros","priceCurrencyCode"},
// "subscriptionOfferDetails":[{"basePlanId","offerId","offerTags":[],"pricingPhases":[{"formattedPrice",
// "priceAmountMicros","priceCurrencyCode","billingPeriod","billingCycleCount","recurrenceMode"}]}]}.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("productId")
    val productType: String = json.getString("type")
    val title: String = json.optString("title")
    val name: String = json.optString("name")
    val description: String = json.optString("description")

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        json.optJSONArray("subscriptionOfferDetails")?.let { offers ->
            (0 until offers.length()).map { SubscriptionOfferDetails(productId, offers.getJSONObject(it)) }
        }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    class SubscriptionOfferDetails internal constructor(productId: String, json: JSONObject) {
        val basePlanId: String = json.getString("basePlanId")
        val offerId: String? = if (json.isNull("offerId")) null else json.getString("offerId")
        /**
         * Play's offer tokens are opaque strings from the store, but here the token is built from
         * the IDs. Product premium_monthly, base plan monthly and no offer give
         * "premium_monthly:monthly:".
         */
        val offerToken: String = "$productId:$basePlanId:${offerId ?: ""}"
        val offerTags: List<String> = json.optJSONArray("offerTags")?.let { tags ->
            (0 until tags.length()).map { tags.getString(it) }
        } ?: emptyList()
        val pricingPhases: PricingPhases = PricingPhases(json.getJSONArray("pricingPhases").let { phases ->
            (0 until phases.length()).map { PricingPhase(phases.getJSONObject(it)) }
        })
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
        val billingPeriod: String = json.getString("billingPeriod")
        val billingCycleCount: Int = json.optInt("billingCycleCount")
        val recurrenceMode: Int = json.optInt("recurrenceMode", RecurrenceMode.INFINITE_RECURRING)
    }

    object RecurrenceMode {
        const val INFINITE_RECURRING = 1
        const val FINITE_RECURRING = 2
        const val NON_RECURRING = 3
    }

    override fun toString() = "ProductDetails($productId, $productType)"
}

/** Play's older product form; the stand-in's catalog never yields one. */
class SkuDetails(val originalJson: String) {
    val sku: String = JSONObject(originalJson).optString("productId")
}
