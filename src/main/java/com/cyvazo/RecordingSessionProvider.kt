/*
 * Lets the capture side read the active session and record, check the session limit, and close
 * sessions or finish records, without knowing how sessions are kept.
 */
package com.cyvazo

/**
 * The active session as the frame capture sees it.
 */
internal interface RecordingSessionProvider {
    fun getSessionId(): String?
    fun getRecordIndex(): Int?
    fun getOrientation(): Orientation
    fun isSessionLimitExceeded(): Boolean
    /**
     * The default argument is evaluated on each call, so getSession() looks up the current session
     * id, which may be null.
     */
    fun getSession(sessionId: String? = getSessionId()): SessionState?
    fun getCurrentRecord(): SessionRecord?
    fun closeSession(startNewSession: Boolean)
    fun finishRecord(session: SessionState, closingSession: Boolean, lastRecord: Boolean, finishBatch: Boolean, timestamp: Long)
}
