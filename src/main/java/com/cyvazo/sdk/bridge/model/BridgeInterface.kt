package com.cyvazo.sdk.bridge.model

/**
 * A framework bridge, which tells which framework it wraps.
 */
interface BridgeInterface {
    fun obtainFrameworkInfo(callback: (BridgeFrameworkInfo?) -> Unit)
}

data class BridgeFrameworkInfo(
    val framework: String,
    val frameworkVersion: String,
    val frameworkPluginVersion: String
)
