package com.cyvazo

/**
 * URL and token lookups are keyed by session id and may return null.
 */
interface SessionStorage {
    fun setSessionId(appKey: String)

    fun getSessionUrl(sessionId: String): String?

    fun getSessionToken(sessionId: String): String?

    fun clear()
}
