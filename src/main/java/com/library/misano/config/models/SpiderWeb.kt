/*
 * Immutable configuration model for a set of offers, each a paywall or an interstitial ad from one
 * of three providers, tied to the event triggers that can fire it. Offers carry per-session or
 * day-window view limits, and triggers hold conditions on event and user properties built from an
 * operator and a typed value. The classes hold data only and have no logic.
 */
package com.library.misano.config.models

import java.util.UUID

data class SpiderWeb(
    val id: UUID,
    val offers: List<Offer>,
    val triggers: List<EventTrigger>,
    val frequency: Frequency,
    val priority: UInt,
    val timer: Int
) {

    enum class Provider {
        ADMOB, IRON_SOURCE, APPLOVIN
    }

    sealed class OfferType {
        data class Paywall(val id: String) : OfferType()
        data class InterstitialAd(val provider: Provider) : OfferType()
    }

    sealed class OfferLimit {
        data class Session(val perSession: Int) : OfferLimit()
        /**
         * Carries a per-session cap together with a PerDay window.
         */
        data class WithDays(val perSession: Int, val perDays: PerDay) : OfferLimit()
    }

    data class PerDay(val days: Int, val maxViews: Int)

    enum class PropertyOperator {
        EQ, NE, LT, LTE, GT, GTE, IN, NIN
    }

    /**
     * Each variant wraps one scalar or list type, so a when over PropertyValue can be exhaustive.
     */
    sealed class PropertyValue {
        data class StringValue(val value: String) : PropertyValue()
        data class IntegerValue(val value: Int) : PropertyValue()
        data class DoubleValue(val value: Double) : PropertyValue()
        data class BooleanValue(val value: Boolean) : PropertyValue()
        data class StringListValue(val value: List<String>) : PropertyValue()
        data class IntegerListValue(val value: List<Int>) : PropertyValue()
        data class DoubleListValue(val value: List<Double>) : PropertyValue()
        data class BooleanListValue(val value: List<Boolean>) : PropertyValue()
    }

    data class Offer(
        val type: OfferType,
        val limit: OfferLimit
    )

    /**
     * firstShow is always present, while nextShow may be null.
     */
    data class Frequency(val firstShow: Int, val nextShow: Int?)

    data class EventProperty(
        val operator: PropertyOperator,
        val value: PropertyValue
    )

    /**
     * Both property maps default to empty, so a trigger built with only eventName has no property
     * conditions.
     */
    data class EventTrigger(
        val eventName: String,
        val properties: Map<String, EventProperty> = emptyMap(),
        val userProperties: Map<String, EventProperty> = emptyMap(),
    )
}
