/*
 * Wraps a single SDK key string for AppLovin initialization settings.
 */
package com.library.misano.initialization

data class AppLovinConfiguration(
    val sdkKey: String
)
