// Stand-in for Play Billing (not served by any registry): the parameters of a purchase flow.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?,
    val subscriptionUpdateParams: SubscriptionUpdateParams?
) {
    object ProrationMode {
        const val UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
        const val IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2
        const val IMMEDIATE_WITHOUT_PRORATION = 3
        const val DEFERRED = 4
        const val IMMEDIATE_AND_CHARGE_FULL_PRICE = 5
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(details!!, token)
        }
        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String, val replacementProrationMode: Int) {
        class Builder internal constructor() {
            private var token = ""
            private var mode = ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY
            fun setOldPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
            fun setReplacementProrationMode(replacementProrationMode: Int) = apply { mode = replacementProrationMode }
            fun build() = SubscriptionUpdateParams(token, mode)
        }
        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        private var account: String? = null
        private var profile: String? = null
        private var update: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun setObfuscatedAccountId(obfuscatedAccountid: String) = apply { account = obfuscatedAccountid }
        fun setObfuscatedProfileId(obfuscatedProfileId: String) = apply { profile = obfuscatedProfileId }
        fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams) = apply { update = subscriptionUpdateParams }
        /**
         * An empty product list is accepted here, though Play's build() rejects it;
         * launchBillingFlow in this stub then fails on first().
         */
        fun build() = BillingFlowParams(list, account, profile, update)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
