package com.library.misano.paywall

/**
 * Result sealed class for restore operation
 */
sealed class RestoreResult {
    /**
     * Success with an empty list means no purchases were found to restore.
     */
    data class Success(val purchases: List<PurchasedProduct>) : RestoreResult()
    data class Error(val message: String) : RestoreResult()
}
