package com.cyvazo

/**
 * Records and sessions on disk as the upload sees them: a record is deleted once uploaded, a session
 * when nothing is left of it.
 */
internal interface SessionRecordStore {
    fun deleteRecord(sessionId: String, recordIndex: Int)
    fun deleteSession(sessionId: String)
}
