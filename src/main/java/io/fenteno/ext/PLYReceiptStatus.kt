package io.fenteno.ext

/**
 * Progress of a receipt through validation.
 */
enum class PLYReceiptStatus {
    PENDING,
    TRANSMITTING,
    VERIFYING,
    COMPLETED,
    FAILED
}
