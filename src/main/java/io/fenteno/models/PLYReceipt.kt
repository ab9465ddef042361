package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Purchase receipt data
 * 
 * Contains the unique identifier for the receipt, its
 * current validation status and an optional error message.
 */
@Serializable
data class PLYReceipt(
    val id: String,
    @SerialName("validation_status")
    val validationStatus: PLYReceiptStatus? = PLYReceiptStatus.VERIFYING,
    @SerialName("error_message")
    val errorMessage: String? = null
)
