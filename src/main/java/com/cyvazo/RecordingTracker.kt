package com.cyvazo

import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.storage.ISessionRecordingStorage

/**
 * Deletes uploaded records, and a session with everything kept for it (its visitor binding, its
 * setup configuration and its job ids) once it has no records left and is not the active one.
 */
internal class RecordingTracker(
    private val storage: ISessionRecordingStorage,
    private val visitorHandler: TaskScheduler,
    private val sessionConfigurationStorage: SessionConfigurationStorage,
    private val jobIdStorage: JobIdStorage
) : SessionRecordStore {

    @Volatile
    var activeSessionId: String? = null

    override fun deleteRecord(sessionId: String, recordIndex: Int) {
        storage.deleteRecord(sessionId, recordIndex)
        jobIdStorage.delete("$sessionId$recordIndex")
        if (sessionId != activeSessionId && storage.getRecordIndexes(sessionId).isEmpty()) {
            deleteSession(sessionId)
        }
    }

    override fun deleteSession(sessionId: String) {
        storage.deleteSession(sessionId)
        visitorHandler.remove(sessionId)
        sessionConfigurationStorage.removeConfiguration(sessionId)
        jobIdStorage.getAllWithPrefix(sessionId).forEach { jobIdStorage.delete(it.key) }
    }
}
