/*
 * Holds an IronSource key plus a debug flag that defaults to false.
 */
package com.library.misano.initialization

data class IronSourceConfiguration(
    val key: String,
    val isDebug: Boolean = false
)
