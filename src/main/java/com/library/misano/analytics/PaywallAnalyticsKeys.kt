/*
 * Holds the string keys used in paywall analytics property maps, plus the known values for the
 * source and trigger-type keys.
 */
package com.library.misano.analytics

object PaywallAnalyticsKeys {
    const val PRODUCT_ID      = "product_id"
    const val PAYWALL_NAME    = "paywall_name"
    const val PAYWALL_SOURCE  = "paywall_source"

    /**
     * The logger reads a purchase's product id from the literal "plan" key, not from this
     * constant.
     */
    const val PLAN            = "plan"
    const val FLOW_ID         = "flow_id"
    const val LINK_IDENTIFIER = "link_identifier"

    const val REVENUE         = "revenue"
    const val CURRENCY        = "currency"

    const val TRIGGER_NAME    = "trigger_name"
    const val TRIGGER_TYPE    = "trigger_type"   // "spider_web" | "manual"

    /** Known values for [PAYWALL_SOURCE]. */
    object Source {
        const val FENTENO = "fenteno"
        const val REVCAT     = "revcat"
    }

    /** Known values for [TRIGGER_TYPE]. */
    object TriggerType {
        const val SPIDER_WEB = "spider_web"
        const val MANUAL     = "manual"
    }
}
