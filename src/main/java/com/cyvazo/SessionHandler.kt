package com.cyvazo

import com.cyvazo.android.core.api.Session
import com.cyvazo.android.core.api.User
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The recording session: starts and closes sessions, keeps the current record (which events are
 * added to) and finishes records: a finished record gets the tracked custom events, is normalized,
 * written with the metrics to the session's folder and handed on to processing. A session is closed
 * on stop, on a time change and when it is too long; a session that was recorded is uploaded from
 * its records, older sessions through ClosedSessionRecordHandler when a session starts.
 */
internal class SessionHandler(
    private val recordNormalizer: RecordNormalizer,
    private val trackingHandler: TrackingHandler,
    private val sessionMonitor: SessionMonitor,
    private val closedSessionHandler: ClosedSessionRecordHandler,
    private val configurationHandler: ConfigManager,
    private val storage: ISessionRecordingStorage,
    private val visitorHandler: TaskScheduler,
    private val metrics: Metrics
) : Storage2, RecordingSessionProvider {

    companion object {
        private const val TAG = "SessionHandler"
    }

    val sessionListeners: MutableList<Session.Listener> = CopyOnWriteArrayList()
    val userListeners: MutableList<User.Listener> = CopyOnWriteArrayList()

    @Volatile
    private var state: SessionState? = null

    private val identification: DeviceIdentifier
        get() = ServiceLocator.eventBuffer

    @Volatile
    override var isEnabled: Boolean = false

    override val value: String?
        get() = state?.sessionId

    fun hasActiveSession(): Boolean = state != null

    @Synchronized
    fun startSession(resetConfigs: Boolean) {
        if (state != null) return
        if (resetConfigs) configurationHandler.clear()
        val sessionId = IdGenerator.generateId()
        visitorHandler.setSessionId(sessionId)
        val now = System.currentTimeMillis()
        state = SessionState(sessionId, newRecord(sessionId, 0, now), now)
        isEnabled = true
        sessionMonitor.onSessionStarted(sessionId)
        configurationHandler.setupConfigurationFor(sessionId, identification.visitorId)
        Logger.d(1L shl 11, TAG) { "startSession(): sessionId = $sessionId" }
        getSessionUrl()?.let { url -> sessionListeners.forEach { it.onUrlChanged(url) } }
        closedSessionHandler.processClosedSessions(sessionId)
    }

    /**
     * Closes the active session (its last record is finished) and then runs [onClosed].
     */
    fun closeSession(reason: SessionEndReason, onClosed: () -> Unit) {
        synchronized(this) {
            state?.let { session ->
                Logger.d(1L shl 11, TAG) { "closeSession(): sessionId = ${session.sessionId}, reason = $reason" }
                finishRecord(session, true, true, true, System.currentTimeMillis())
            }
        }
        onClosed()
    }

    override fun closeSession(startNewSession: Boolean) {
        closeSession(SessionEndReason.RECORDING_STOPPED) { if (startNewSession) startSession(false) }
    }

    fun openNewSession(resetConfigs: Boolean) {
        closeSession(SessionEndReason.SESSION_RESET) { startSession(resetConfigs) }
    }

    fun openNewUser(startNewSession: Boolean) {
        val active = hasActiveSession()
        closeSession(SessionEndReason.SESSION_RESET) {
            identification.openNewVisitor()
            userUrl()?.let { url -> userListeners.forEach { it.onUrlChanged(url) } }
            if (active && startNewSession) startSession(false)
        }
    }

    fun getSessionUrl(withTimestamp: Boolean = false): URL? {
        val session = state ?: return null
        val url = visitorHandler.getSessionUrl(session.sessionId) ?: configurationHandler.serverSessionUrlPattern.value
            ?.buildUrl(identification.visitorId, session.sessionId)?.toString() ?: return null
        return URL(if (withTimestamp) "$url${if (url.contains('?')) '&' else '?'}time=${session.duration}" else url)
    }

    fun userUrl(): URL? = configurationHandler.serverVisitorUrlPattern.value?.buildUrl(identification.visitorId)

    /**
     * The record that events of the active session go to.
     */
    fun getActiveSessionListener(): SessionRecord? = state?.currentRecord

    override fun getSessionId(): String? = state?.sessionId

    override fun getRecordIndex(): Int? = state?.currentRecordIndex

    override fun getOrientation(): Orientation = ApiUrlProvider.orientation()

    override fun isSessionLimitExceeded(): Boolean =
        state?.let { it.duration > configurationHandler.serverMaxSessionDuration.getState() } ?: false

    override fun getSession(sessionId: String?): SessionState? = state?.takeIf { sessionId == null || it.sessionId == sessionId }

    override fun getCurrentRecord(): SessionRecord? = state?.currentRecord

    @Synchronized
    override fun finishRecord(session: SessionState, closingSession: Boolean, lastRecord: Boolean, finishBatch: Boolean, timestamp: Long) {
        if (state !== session) return
        val record = session.currentRecord
        record.endTimestamp = timestamp
        trackingHandler.drainEvents().forEach { record.addEvent(it) }
        recordNormalizer.normalize(record)
        storage.writeRecord(session.sessionId, record.recordIndex, record.toJSONObject().toString())
        metrics.dumpMetrics()?.let { storage.writeMetrics(session.sessionId, record.recordIndex, it.toString()) }
        identification.persist()
        sessionMonitor.onRecordFinished(session.sessionId, record.recordIndex)
        if (closingSession || lastRecord) {
            state = null
            sessionMonitor.onSessionClosed(session.sessionId)
        } else {
            session.currentRecord = newRecord(session.sessionId, record.recordIndex + 1, timestamp)
            session.currentRecordIndex = session.currentRecord.recordIndex
        }
    }

    private fun newRecord(sessionId: String, recordIndex: Int, start: Long): SessionRecord {
        val screen = ApiUrlProvider.screenSize()
        return SessionRecord(
            sessionId,
            recordIndex,
            identification.visitorId,
            start,
            configurationHandler.renderingConfig.getState().toFeatureList(),
            ApiUrlProvider.orientation(),
            screen.width,
            screen.height
        )
    }
}
