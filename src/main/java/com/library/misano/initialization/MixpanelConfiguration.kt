/*
 * Holds a Mixpanel token plus a logging flag that defaults to true.
 */
package com.library.misano.initialization

data class MixpanelConfiguration(
    val token: String,
    val isLoggingEnabled: Boolean = true
)
