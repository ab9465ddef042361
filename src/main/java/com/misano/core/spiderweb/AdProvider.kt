package com.misano.core.spiderweb

/**
 * Supported ad providers for the interstitial unit.
 * Each constant maps directly to the lowercase JSON key used in the
 * SpiderWeb JSON payload.
 */
enum class AdProvider(val jsonKey: String) {
    /**
     * jsonKey, not the constant name, is the payload key.
     */
    ADMOB("interstitial_ad_admob"),
    IRONSOURCE("interstitial_ad_ironsource"),
    APPLOVIN("interstitial_ad_applovin"),
}
