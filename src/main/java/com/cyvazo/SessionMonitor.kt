package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager

/**
 * Hands each finished record of the active session on to processing (ProcessVideoData job).
 * Records finished before a project key is set wait for the key.
 */
internal class SessionMonitor(
    private val jobManager: IJobManager,
    private val configurationHandler: ConfigManager,
    private val visitorHandler: TaskScheduler,
    private val recordingTracker: RecordingTracker,
    private val renderer: VideoRenderer
) {
    private val waitingForKey = ArrayList<Pair<String, Int>>()

    init {
        configurationHandler.listeners.add(object : SessionListener {
            override fun onKeyChanged(key: String) {
                val waiting = synchronized(waitingForKey) { ArrayList(waitingForKey).also { waitingForKey.clear() } }
                waiting.forEach { (sessionId, recordIndex) -> onRecordFinished(sessionId, recordIndex) }
            }
        })
    }

    fun onSessionStarted(sessionId: String) {
        recordingTracker.activeSessionId = sessionId
    }

    fun onSessionClosed(sessionId: String) {
        if (recordingTracker.activeSessionId == sessionId) recordingTracker.activeSessionId = null
    }

    fun onRecordFinished(sessionId: String, recordIndex: Int) {
        val projectKey = configurationHandler.projectKey
        val visitorId = visitorHandler.getVisitorId(sessionId)
        if (projectKey.isNullOrEmpty() || visitorId == null) {
            synchronized(waitingForKey) { waitingForKey += sessionId to recordIndex }
            return
        }
        jobManager.scheduleJob(ProcessVideoData(SessionInfo(sessionId, recordIndex, visitorId, projectKey)))
    }
}
