/*
 * One internal log record; timestamp defaults to creation time in epoch milliseconds.
 */
package com.cyvazo

import org.json.JSONObject

internal data class InternalLog(
    val severity: Int,
    val id: String,
    val key: String,
    val message: String,
    val context: JSONObject? = null,
    val tags: Map<String, String>? = null,
    val timestamp: Long = System.currentTimeMillis()
)
