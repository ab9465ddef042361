/*
 * Holds three lists of ad unit strings, one per ad provider.
 */
package com.library.misano.config.entities

data class AdUnitConfig(
    val admob_interstitital: List<String>,
    val ironsource_interstitital: List<String>,
    val applovin_interstitital: List<String>
)
