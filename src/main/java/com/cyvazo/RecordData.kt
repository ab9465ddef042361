/*
 * Immutable record identifiers; the private closed flag still takes part in equality and copy.
 */
package com.cyvazo

data class RecordData(
        val sessionId: String,
        val recordIndex: Int,
        private val sessionIsClosed: Boolean,
        val projectKey: String,
        val visitorId: String
)
