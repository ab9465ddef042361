/*
 * Serializable request body wrapping an optional purchase receipt, which is null when omitted.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PLYPurchaseReceiptBody(
    val receipt: PLYPurchaseReceipt? = null,
)
