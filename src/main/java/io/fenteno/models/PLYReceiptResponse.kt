package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Response holding a receipt and the related purchases,
 * both of which may be absent.
 */
@Serializable
data class PLYReceiptResponse(
    val receipt: PLYReceipt? = null,
    val purchases: PLYPurchaseResponse? = null
)
