package com.library.misano.paywall

/**
 * Data class representing a subscription period
 */
data class SubscriptionPeriod(
    val value: Int,
    val unit: Unit
) {
    /**
     * A period is value counted in unit, so value 3 with MONTH is three months.
     */
    enum class Unit { DAY, WEEK, MONTH, YEAR }
}
