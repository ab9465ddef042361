package com.misano.core.spiderweb

/**
 * Property maps are untyped; null values are left out when the trigger info is built.
 */
data class TriggerInfo(
    val eventName: String,
    val eventProperties: Map<String, Any>,
    val userProperties: Map<String, Any>,
)
