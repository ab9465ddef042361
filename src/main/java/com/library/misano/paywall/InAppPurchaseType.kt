package com.library.misano.paywall

/**
 * Kind of a one-time (non-subscription) product
 */
enum class InAppPurchaseType {
    CONSUMABLE,
    NON_CONSUMABLE
}
