/*
 * Supplies the fixed log text used when a background directory recount throws.
 */
package com.cyvazo.sdk.storage

internal object FailedSizeCalculationMessage : () -> String {
    override fun invoke() = "Failed to calculate dir size"
}
