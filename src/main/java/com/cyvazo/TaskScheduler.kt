package com.cyvazo

import com.cyvazo.sdk.storage.ISessionRecordingStorage

/**
 * Which visitor recorded which session, kept in the preferences so that a session is uploaded
 * under its visitor after a restart.
 */
internal class TaskScheduler(
    private val identification: DeviceIdentifier,
    private val storage: ISessionRecordingStorage
) : SessionStorage {

    private val sessionToVisitor = HashMap<String, String>(storage.readSessionToVisitorMap().orEmpty())

    /**
     * Binds the session to the current visitor.
     */
    override fun setSessionId(sessionId: String) = synchronized(sessionToVisitor) {
        sessionToVisitor[sessionId] = identification.visitorId
        storage.writeSessionToVisitorMap(sessionToVisitor)
    }

    override fun getVisitorId(sessionId: String): String? = synchronized(sessionToVisitor) { sessionToVisitor[sessionId] }

    override fun getSessionUrl(sessionId: String): String? =
        getVisitorId(sessionId)?.let { visitorId -> sessionUrlPattern?.buildUrl(visitorId, sessionId)?.toString() }

    var sessionUrlPattern: RecordEvent? = null

    fun remove(sessionId: String) = synchronized(sessionToVisitor) {
        if (sessionToVisitor.remove(sessionId) != null) storage.writeSessionToVisitorMap(sessionToVisitor)
    }

    override fun clear() = synchronized(sessionToVisitor) {
        sessionToVisitor.clear()
        storage.writeSessionToVisitorMap(sessionToVisitor)
    }
}
