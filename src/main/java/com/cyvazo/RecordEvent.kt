package com.cyvazo

import java.net.URL

/**
 * The server's pattern of a session's URL, with the visitor's and the session's ids to fill in.
 */
class RecordEvent(val pattern: String) {
    private companion object {
        private const val VISITOR_ID = ":visitorId"
        private const val SESSION_ID = ":sessionId"
    }

    fun buildUrl(visitorId: String, sessionId: String): URL =
        URL(pattern.replace(VISITOR_ID, visitorId, false).replace(SESSION_ID, sessionId, false))
}
