/*
 * Builds a JSON text for batches of internal logs by joining strings. With props, serialize opens
 * an object holding tags and a "logs" array. Without props, it starts with a comma so the batch
 * extends an array that is already open. closeArray ends both the array and the object, so callers
 * join the chunks in order and close once.
 */
package com.cyvazo

import com.cyvazo.sdk.common.logger.extension.toSeverityString
import org.json.JSONObject

internal object InternalLogSerializer {

    fun serialize(internalLogs: List<InternalLog>, internalProps: InternalProps?): String {
        var result = ""

        internalProps?.let {
            result += "{"
            result += "\"tags\":"
            result += it.toTagsJson().toString()
            result += ", "
            result += "\"logs\":"
            result += "["
        } ?: run {
            // Without props the logs are appended to an already opened array
            result += ", "
        }

        internalLogs.forEachIndexed { index, log ->
            result += serializeLog(log)
            // Commas go only between entries, so three logs give two separators.
            if (index != internalLogs.lastIndex) {
                result += ", "
            }
        }

        return result
    }

    private fun serializeLog(internalLog: InternalLog): JSONObject {
        val logJson = JSONObject()

        logJson
            .put("severity", internalLog.severity.toSeverityString())
            .put("message", internalLog.message)
            .put("timestamp", internalLog.timestamp)

        internalLog.context?.let {
            logJson.put("context", it)
        }

        val inTags = JSONObject()
        inTags.put("id", internalLog.id)
        inTags.put("key", internalLog.key)

        // Extra tags are put after id and key, so a tag with either name replaces it.
        internalLog.tags?.let {
            for (entry in it.entries) {
                inTags.put(entry.key, entry.value)
            }
        }

        logJson.put("tags", inTags)

        return logJson
    }

    fun closeArray(logs: String): String {
        return "$logs]}"
    }
}
