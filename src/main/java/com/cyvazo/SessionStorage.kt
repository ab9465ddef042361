package com.cyvazo

/**
 * URL and visitor lookups are keyed by session id and may return null.
 */
interface SessionStorage {
    fun setSessionId(sessionId: String)

    fun getSessionUrl(sessionId: String): String?

    fun getVisitorId(sessionId: String): String?

    fun clear()
}
