package com.misano.core.spiderweb

/**
 * Spiderweb flow for paywall and ad showing management.
 *
 * @property id Unique flow identifier
 * @property offers List of offers in this flow
 * @property triggers Event trigger conditions
 * @property frequency Frequency settings
 * @property priority Priority of this flow
 * @property timer Timer value
 */
data class SpiderWebFlow(
    val id: String,
    val offers: List<Offer>,
    val triggers: List<EventTrigger>,
    val frequency: Frequency,
    val priority: UInt,
    val timer: Int
) {
    /**
     * Offer in a flow.
     */
    data class Offer(
        val type: OfferType,
        val limit: OfferLimit
    )

    /**
     * Type of offer.
     */
    sealed class OfferType {
        /**
         * Paywall offer.
         * @property id Paywall identifier
         */
        data class Paywall(val id: String) : OfferType()
        
        /**
         * Interstitial ad.
         * @property provider Ad provider
         */
        data class InterstitialAd(val provider: AdProvider) : OfferType()

        /**
         * The when needs no else branch because OfferType is sealed; adding a subclass makes this
         * stop compiling until it gets its own case. A paywall shows its id and an interstitial ad
         * shows its provider's jsonKey, so the two can share a string space.
         */
        fun displayName(): String = when (this) {
            is Paywall -> id
            is InterstitialAd -> provider.jsonKey
        }
    }

    /**
     * Offer limit settings.
     */
    sealed class OfferLimit {
        /**
         * Session-based limit.
         * @property perSession Maximum views per session
         */
        data class Session(val perSession: Int) : OfferLimit()
        
        /**
         * Days-based limit.
         * @property perSession Maximum views per session
         * @property perDays Days configuration
         */
        data class WithDays(
            val perSession: Int,
            val perDays: PerDay
        ) : OfferLimit()
    }

    /**
     * Days configuration for limits.
     * @property days Number of days
     * @property maxViews Maximum views in the period
     */
    data class PerDay(
        val days: Int,
        val maxViews: Int
    )

    /**
     * Event trigger for the flow.
     * @property eventName Event name to trigger on
     * @property properties Event property conditions
     * @property userProperties User property conditions
     */
    data class EventTrigger(
        val eventName: String,
        val properties: Map<String, EventProperty> = emptyMap(),
        val userProperties: Map<String, EventProperty> = emptyMap()
    )

    /**
     * Event property condition.
     * @property operator Comparison operator
     * @property value Value to compare
     */
    data class EventProperty(
        val operator: PropertyOperator,
        val value: PropertyValue
    )

    /**
     * Property comparison operators.
     */
    enum class PropertyOperator(val jsonKey: String) {
        /**
         * The jsonKey is the lower-case form, so it never equals the constant name; "eq" looked up
         * with valueOf would fail.
         */
        EQ("eq"),
        NE("ne"),
        LT("lt"),
        LTE("lte"),
        GT("gt"),
        GTE("gte"),
        IN("in"),
        NIN("nin")
    }

    /**
     * Property value types.
     */
    sealed class PropertyValue {
        /**
         * Each scalar type has its own subclass, so IntegerValue(1) and DoubleValue(1.0) are never
         * equal under the data class equals.
         */
        data class StringValue(val value: String) : PropertyValue()
        data class IntegerValue(val value: Int) : PropertyValue()
        data class DoubleValue(val value: Double) : PropertyValue()
        data class BooleanValue(val value: Boolean) : PropertyValue()
        /**
         * Each list subclass holds a single element type, so a list mixing strings and numbers
         * cannot be represented.
         */
        data class StringListValue(val value: List<String>) : PropertyValue()
        data class IntegerListValue(val value: List<Int>) : PropertyValue()
        data class DoubleListValue(val value: List<Double>) : PropertyValue()
        data class BooleanListValue(val value: List<Boolean>) : PropertyValue()
    }

    /**
     * Frequency settings for the flow.
     * @property firstShow First show setting
     * @property nextShow Setting for repeated shows, may be null
     */
    data class Frequency(
        val firstShow: Int,
        val nextShow: Int?
    )
}
