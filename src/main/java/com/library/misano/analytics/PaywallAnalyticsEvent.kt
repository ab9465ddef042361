/*
 * Defines the closed set of paywall analytics events, each pairing a fixed event name with the
 * property map sent alongside it. Every subtype wraps the caller's params, and most pass them
 * through unchanged, while the purchase event also injects its product id. The logger builds one
 * of these per emitted paywall event, then reads name and properties to log it.
 */
package com.library.misano.analytics

sealed class PaywallAnalyticsEvent {
    abstract val name: String
    abstract val properties: Map<String, Any>

    data class PaywallClose(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_close"
        override val properties get() = params
    }

    data class PaywallView(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_view"
        override val properties get() = params
    }

    data class PaywallOpenTab(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_open_tab"
        override val properties get() = params
    }

    data class PaywallCarouselSwipe(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_carousel_swipe"
        override val properties get() = params
    }

    data class PaywallOptionSelect(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_option_select"
        override val properties get() = params
    }

    data class PaywallOptionValidate(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_option_validate"
        override val properties get() = params
    }

    data class PaywallClick(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_click"
        override val properties get() = params
    }

    data class PaywallPurchase(
        val productId: String,
        val params: Map<String, Any>,
    ) : PaywallAnalyticsEvent() {
        override val name       = "rvn_paywall_purchase"
        /**
         * Builds a new mutable copy on every read, so the caller's params map is left untouched,
         * and productId overwrites any product_id already present; e.g. params {product_id=a,
         * plan=b} with productId b yields product_id=b.
         */
        override val properties get() = params.toMutableMap().also {
            it[PaywallAnalyticsKeys.PRODUCT_ID] = productId
        }
    }

    /**
     * The logger logs this name, with the original event's properties, when that event's
     * paywall_name is not among its tracked offers.
     */
    data class UntrackedLimitViolation(val params: Map<String, Any>) : PaywallAnalyticsEvent() {
        override val name       = "rvn_untracked_limit_violation"
        override val properties get() = params
    }
}
