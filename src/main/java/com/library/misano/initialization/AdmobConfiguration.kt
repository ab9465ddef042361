/*
 * Holds AdMob setup options: enabled by default, with optional test device identifiers and
 * application volume.
 */
package com.library.misano.initialization

data class AdmobConfiguration(
    val isEnabled: Boolean = true,
    val testDeviceIdentifiers: List<String>? = null,
    val applicationVolume: Float? = null
)
