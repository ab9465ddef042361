package com.cyvazo

/**
 * Codes the SDK gives failures that have no HTTP status of their own.
 */
internal enum class ErrorCode(val code: Int) {
    CANNOT_COLLECT_REQUIRED_DATA_ERROR(-2)
}
