/*
 * Serializable record of a named offer's days, limit, times shown and millisecond timestamp.
 */
package com.misano.core.spiderweb

import kotlinx.serialization.Serializable

@Serializable
data class TrackedOfferState(
    val name: String,
    val days: Int,
    val limit: Int,
    val numberOfOffersShown: Int,
    val timestampMs: Long,
)
