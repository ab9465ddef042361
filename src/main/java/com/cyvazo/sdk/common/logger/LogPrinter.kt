package com.cyvazo.sdk.common.logger

import android.util.Log

/**
 * Split long log message into several shorter messages
 */
internal class LogPrinter(
    private val defaultTag: String = DEFAULT_TAG,
    private val tagPrefix: String = TAG_PREFIX
) {

    companion object {
        private const val DEFAULT_TAG = "Smartlook"
        private const val TAG_PREFIX = "SL_"
        private const val MAX_LOG_LINE_LENGTH = 4000
    }

    fun print(priority: Int, time: Long, tag: String?, message: String) {
        // A null tag uses the default tag as is; only explicit tags get the prefix.
        val finalTag = when {
            tag == null -> defaultTag
            else -> "$tagPrefix$tag"
        }

        // Messages shorter than 4000 characters are logged in one call; anything longer is split
        // below.
        if (message.length < MAX_LOG_LINE_LENGTH) {
            // If the message is shorter than the max log length, just log it.
            if (priority == Log.ASSERT) {
                // ASSERT priority is always sent through Log.e, so it appears as an error line.
                Log.e(finalTag, message)
            } else {
                Log.println(priority, finalTag, message)
            }
            return
        }

        // Split by line, then ensure each line can fit into Log's maximum length.
        val messageLength = message.length
        var i = 0
        while (i < messageLength) {
            var newline = message.indexOf('\n', i)
            // A line ends at the next newline, or at the end of the message if there is none.
            newline = if (newline != -1) newline else messageLength
            do {
                // Long lines are chunked: a 9000-character line with no newline prints as 4000,
                // 4000 and 1000 characters.
                val end = Math.min(newline, i + MAX_LOG_LINE_LENGTH)
                val part = message.substring(i, end)
                if (priority == Log.ASSERT) {
                    Log.e(finalTag, part)
                } else {
                    Log.println(priority, finalTag, part)
                }
                i = end
            } while (i < newline)
            // Steps over the newline itself, so newlines are never printed.
            i++
        }
    }
}
