/*
 * Cleans up and uploads recording sessions left over from earlier runs. The first
 * processClosedSessions call walks each stored session except the active one and cancels its old
 * jobs. It deletes sessions that lack data, permission or a visitor id, drops broken records, and
 * sends records missing video to the renderer. A session goes to upload once nothing is left to
 * render. It first waits in pendingSessions until a project key exists, then in waitingForConfig
 * until a setup configuration exists. Renderer and configuration listeners move those waits
 * forward on the executor.
 */
package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Each mutable collection has its own lock. markRecordRendered takes pendingLock or waitingLock
 * while holding recordLock, so code that holds either of those must not take recordLock.
 */
internal class ClosedSessionRecordHandler(
    private val jobManager: IJobManager,
    private val configurationHandler: ConfigManager,
    private val visitorHandler: SessionStorage,
    private val storage: ISessionRecordingStorage,
    private val sessionStorage: SessionRecordStore,
    private val encoderQueue: VideoRenderer,
    private val jobIdStorage: JobIdStorage,
) {
    // MissingVideo records get rendered, Invalid records get deleted
    sealed interface RecordStatus {
        object MissingVideo : RecordStatus
        object Invalid : RecordStatus

        object Valid : RecordStatus
    }

    /**
     * Listener callbacks and processClosedSessions run here. The cached pool can run tasks at
     * once, which is why the collections below are locked.
     */
    private val executor = Executors.newCachedThreadPool() as ExecutorService

    /**
     * Guarded by waitingLock and keyed by session id, so storing the same session again replaces
     * the earlier entry.
     */
    private val waitingForConfig = HashMap<String, SessionData>()
    /**
     * Guarded by recordLock: for each session, the record indexes whose render has not reported
     * back yet.
     */
    private val renderingRecords = HashMap<String, MutableList<Int>>()

    /**
     * Guarded by pendingLock: sessions ready for upload while no project key was set.
     */
    private val pendingSessions = ArrayList<SessionData>()
    private val pendingLock = ReentrantLock()
    /**
     * Makes processClosedSessions act only on its first call per instance.
     */
    private var processCalled = AtomicBoolean(false)

    private val waitingLock = ReentrantLock()
    private val recordLock = ReentrantLock()

    init {
        encoderQueue.renderListeners.add(object : VideoRenderer.VideoRenderListener {
            override fun onVideoRendered(success: Boolean, data: RecordRenderingData) {
                // processClosedSession sets this flag to true on its renders; renders without it
                // are ignored here.
                if (data.sessionIsClosed) {
                    executor.safeSubmit {
                        this@ClosedSessionRecordHandler.onVideoRendered(success, data)
                    }
                }
            }
        })
        configurationHandler.listeners.add(object : SessionListener {
            override fun onRecordingStarted() {
                executor.safeSubmit { onNewConfiguration() }
            }

            override fun onKeyChanged(key: String) {
                // Sessions held only for lack of a project key move on once a key arrives.
                executor.safeSubmit { flushPendingSessions(key) }
            }
        })
    }

    private fun loadLocalSessions(currentSessionId: String) {
        Logger.d(4194304L, TAG) { "loadLocalSessions() called" }
        // The active session is still recording, so it is left alone.
        val sessionIds = storage.getSessionIds().filter { it != currentSessionId }
        for (sessionId in sessionIds) {
            // Jobs from earlier runs are cancelled before the session is scheduled again.
            cancelSessionJobs(sessionId)
            processClosedSession(sessionId)
        }
    }

    private fun flushPendingSessions(projectKey: String) {
        pendingLock.withLock {
            for (sessionData in pendingSessions) {
                storeWaitingSession(sessionData, projectKey)
            }
            pendingSessions.clear()
        }
    }

    private fun processClosedSession(sessionId: String) {
        Logger.privateD(4194304L, TAG, { "processClosedSession() called with: sessionId = $sessionId" })

        // Sessions with no stored data or with recording not allowed are deleted instead of
        // uploaded.
        if (storage.hasSessionData(sessionId) && configurationHandler.getRecordingState(sessionId).isAllowed()) {
            Logger.privateD(4194304L, TAG, { "processClosedSession() processing session with sessionId = $sessionId" })
            val visitorId = visitorHandler.getVisitorId(sessionId)
            if (visitorId == null) {
                Logger.privateD(4194304L, TAG, { "processClosedSession() visitorId not found for sessionId = $sessionId, skipping it." })
                deleteLocalSession(sessionId)
                return
            }
            val recordIndexesWaitingForRender = mutableListOf<Int>()

            val recordIndexes = storage.getRecordIndexes(sessionId)
            for (recordIndex in recordIndexes) {
                when (getRecordStatus(sessionId, recordIndex)) {
                    RecordStatus.MissingVideo -> recordIndexesWaitingForRender.add(recordIndex)
                    // Invalid records are removed now; Valid ones are uploaded as they are.
                    RecordStatus.Invalid -> sessionStorage.deleteRecord(sessionId, recordIndex)
                    RecordStatus.Valid -> {}
                }
            }

            // With nothing to render the session is queued for upload at once; otherwise it is
            // queued when its last video is rendered (markRecordRendered).
            if (recordIndexesWaitingForRender.isEmpty()) {
                queueSessionUpload(SessionData(sessionId, "", visitorId))
            } else {
                // The map is filled before any render starts, so a callback that arrives quickly
                // still finds its entry.
                recordLock.withLock { renderingRecords[sessionId] = ArrayList(recordIndexesWaitingForRender) }
                for (renderingRecord in recordIndexesWaitingForRender) {
                    renderVideo(RecordRenderingData(sessionId, renderingRecord, true, visitorId))
                }
            }
        } else {
            deleteLocalSession(sessionId)
        }
    }

    fun processClosedSessions(currentActiveSessionId: String) {
        executor.safeSubmit {
            Logger.d(4194304L, TAG) {
                "processClosedSessions(): called with: currentActiveSessionId = $currentActiveSessionId"
            }
            // Shadows the field. getAndSet returns the old value, so only the first call sees
            // false.
            val processCalled = processCalled.getAndSet(true)
            if (!processCalled) {
                loadLocalSessions(currentActiveSessionId)
            } else {
                Logger.d(4194304L, TAG) { "processClosedSessions(): already called! Not doing anything." }
            }
        }
    }

    private fun deleteLocalSession(sessionId: String) {
        Logger.privateD(4194304L, TAG, { "processLocalSession() deleting session with sessionId = $sessionId" })

        sessionStorage.deleteSession(sessionId)
    }

    private fun onVideoRendered(success: Boolean, data: RecordRenderingData) {
        Logger.d(4194304L, TAG) {
            "onVideoRendered() called with: success = $success${", sessionId = ${data.sessionId}, recordIndex = ${data.recordIndex}"}"
        }
        // A failed render deletes the record but still counts it as rendered, so the session
        // uploads with its other records.
        if (!success) {
            Logger.d(4194304L, TAG) { "onVideoRendered() deleting record: success = $success${", sessionId = ${data.sessionId}, recordIndex = ${data.recordIndex}"}" }
            sessionStorage.deleteRecord(data.sessionId, data.recordIndex)
        }
        markRecordRendered(data)
    }

    private fun renderVideo(data: RecordRenderingData) {
        Logger.privateD(4194304L, TAG, { "renderVideo(): called with: data = ${data.describeRecordRenderingData()}" })
        encoderQueue.render(data)
    }

    private fun onNewConfiguration() {
        Logger.d(4194304L, TAG) { "onNewConfiguration() called" }

        // Read once and used for every session flushed in this pass.
        val mobileData = configurationHandler.serverMobileData.getState()
        waitingLock.withLock {
            val uploaded = mutableListOf<String>()
            for ((sessionId, sessionData) in waitingForConfig) {
                val setupConfiguration =
                    getSetupConfiguration(configurationHandler, sessionId, sessionData.visitorId)
                if (setupConfiguration != null) {
                    scheduleSessionForUpload(sessionData, setupConfiguration, mobileData)
                    uploaded.add(sessionId)
                }
            }

            // Entries are removed after the loop because removing from a HashMap while iterating
            // it throws ConcurrentModificationException.
            for (sessionId in uploaded) {
                waitingForConfig.remove(sessionId)
            }
        }
    }

    private fun cancelSessionJobs(sessionId: String) {
        // Keys that start with the session id and end in "-1" are selected; each match has its job
        // cancelled and its stored id deleted.
        val prefixed = jobIdStorage.getAllWithPrefix(sessionId)
            .filter { it.key.endsWith("-1") }

        for (prefix in prefixed) {
            jobManager.cancel(prefix.jobId)
            jobIdStorage.delete(prefix.key)
        }
    }

    private fun storeWaitingSession(sessionData: SessionData, projectKey: String) {
        // Replaces the empty project key that sessions are queued with.
        val completeSessionData = sessionData.copy(projectKey = projectKey)
        val mobileData = configurationHandler.serverMobileData.getState()
        val setupConfiguration = getSetupConfiguration(
            configurationHandler,
            completeSessionData.sessionId,
            completeSessionData.visitorId
        )
        if (setupConfiguration != null) {
            scheduleSessionForUpload(completeSessionData, setupConfiguration, mobileData)
        } else {
            // Held until onNewConfiguration finds a setup configuration for it.
            waitingLock.withLock {
                waitingForConfig[completeSessionData.sessionId] = completeSessionData
            }
        }
    }

    private fun markRecordRendered(data: RecordRenderingData) {
        recordLock.withLock {
            val renderingRecords = renderingRecords[data.sessionId]
            // On MutableList<Int>, Kotlin resolves remove(Int) to removal by value, not by
            // position. For example, [0, 2] becomes [0] when record 2 is reported.
            renderingRecords?.remove(data.recordIndex)

            // Null means the session was not tracked, so nothing is queued. The upload is queued
            // while recordLock is held.
            if (renderingRecords != null && renderingRecords.isEmpty()) {
                queueSessionUpload(SessionData(data.sessionId, "", data.visitorId))
            }
        }
    }

    private fun queueSessionUpload(sessionData: SessionData) {
        val projectKey = configurationHandler.projectKey
        // With no key, the session waits in pendingSessions until onKeyChanged flushes it.
        if (projectKey.isNullOrEmpty()) {
            pendingLock.withLock {
                pendingSessions.add(sessionData)
            }
        } else {
            storeWaitingSession(sessionData, projectKey)
        }
    }

    private fun scheduleSessionForUpload(
        sessionData: SessionData,
        setupConfiguration: SetupConfiguration,
        mobileData: Boolean
    ) {
        Logger.privateD(4194304L, TAG, {
            "scheduleSessionForUpload() called with: data = ${sessionData.describeSessionData()}, setupConfiguration = ${
                setupConfiguration.describeSetupConfiguration()
            }, mobileData = $mobileData"
        })

        val jobType = UploadSessionJobType(UploadParams.create(sessionData, setupConfiguration, mobileData))
        jobManager.scheduleJob(jobType)
    }

    private fun getRecordStatus(sessionId: String, recordIndex: Int): RecordStatus {
        // A missing or blank record file is Invalid.
        val rec = storage.readRecord(sessionId, recordIndex)?.takeUnless { it.isBlank() } ?: return RecordStatus.Invalid

        val entry = runCatching {
            SessionRecord.fromJson(rec.toJSONObject())
        }.getOrNull()

        if (entry == null) return RecordStatus.Invalid
        // The wireframe check comes first, so a record in both modes that lacks both files is
        // deleted rather than rendered.
        if (entry.rendererModes.containsWireframe && !storage.isWireframeFileAvailable(sessionId, recordIndex)) return RecordStatus.Invalid
        if (entry.rendererModes.containsNative && !storage.isVideoFileAvailable(sessionId, recordIndex)) return RecordStatus.MissingVideo

        return RecordStatus.Valid
    }

    private fun getSetupConfiguration(
        configurationHandler: ConfigManager,
        sessionId: String,
        visitorId: String
    ): SetupConfiguration? =
        configurationHandler.setupConfigurationFor(sessionId, visitorId)

    companion object {
        private const val TAG = "ClosedSessionRecordHandler"
    }
}
