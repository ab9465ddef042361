/*
 * Holds one price as decoded by kotlinx.serialization; amount is the only required field, and each
 * other field falls back to null when its key is missing.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Intro and free-trial fields map to snake_case keys; the others use their property names.
 */
@Serializable
data class PricingInfo(
    val amount: Double,
    val currency: String? = null,

    @SerialName("intro_amount")
    val introAmount: Double? = null,

    @SerialName("intro_period")
    val introPeriod: String? = null,

    @SerialName("intro_duration")
    val introDuration: Int? = null,

    @SerialName("intro_cycles")
    val introCycles: Int? = null,

    @SerialName("free_trial_period")
    val freeTrialPeriod: String? = null,

    @SerialName("free_trial_duration")
    val freeTrialDuration: Int? = null,

    val period: String? = null,
    val duration: Int? = null,
    val quantity: Int? = null
)
