package com.cyvazo.sdk.common.logger.extension

import android.util.Log

/**
 * Extension to return equivalent severity name to the ordinal value
 * Extension can return `null`
 */
internal fun Int.toSeverityString() = when (this) {
    // Maps android.util.Log priority constants to names; any other Int gives null.
    Log.VERBOSE -> "VERBOSE"
    Log.DEBUG -> "DEBUG"
    Log.INFO -> "INFO"
    Log.WARN -> "WARN"
    Log.ERROR -> "ERROR"
    Log.ASSERT -> "ASSERT"
    else -> null
}
