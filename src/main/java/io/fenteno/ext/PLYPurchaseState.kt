package io.fenteno.ext

/**
 * State of a store purchase as the SDK reads it.
 */
enum class PLYPurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN
}
