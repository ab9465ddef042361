package com.misano.core.spiderweb

/**
 * Property maps are untyped, and their values may be null.
 */
data class TriggerInfo(
    val eventName: String,
    val eventProperties: Map<String, Any?>,
    val userProperties: Map<String, Any?>,
)
