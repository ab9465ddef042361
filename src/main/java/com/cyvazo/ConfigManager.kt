package com.cyvazo

import com.cyvazo.android.configuration.model.RecordingState
import com.cyvazo.android.core.api.enumeration.Region
import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.storage.ISessionRecordingStorage

/**
 * The SDK's configuration (SessionSettings) with the server's part: when the project key is set,
 * the recording configuration is fetched from the server (from the relay proxy host when one is
 * set, else from the server of the key's environment and the region) and stored; the listeners'
 * onRecordingStarted then tells that a configuration is there. It also decides whether a session
 * may be recorded, and binds each session to the setup (writer host, store group) it is uploaded
 * with.
 */
internal class ConfigManager(
    private val apiClient: ApiClient,
    private val sessionConfigurationStorage: SessionConfigurationStorage,
    storage: ISessionRecordingStorage,
    private val recordingTracker: RecordingTracker,
    frameRateController: FrameRateController,
    private val jobManager: IJobManager,
    private val jobIdStorage: JobIdStorage
) : SessionSettings(storage, frameRateController) {

    companion object {
        private const val TAG = "ConfigManager"

        private val SERVERS = listOf(
            Server(Environment.Production, Region.EU, "https://rec.eu.cyvazo.io"),
            Server(Environment.Production, Region.US, "https://rec.us.cyvazo.io"),
            Server(Environment.Alfa, Region.EU, "https://rec.alfa.cyvazo.io"),
            Server(Environment.Alfa, Region.US, "https://rec.alfa.cyvazo.io"),
            Server(Environment.Beta, Region.EU, "https://rec.beta.cyvazo.io"),
            Server(Environment.Beta, Region.US, "https://rec.beta.cyvazo.io")
        )
    }

    override val projectKey: String?
        get() = keyValueTags.getState()

    /**
     * Where the configuration is asked for: the relay proxy host when set.
     */
    val apiHost: String
        get() = userProperties.getState()
            ?: SERVERS.first { it.environment == sessionMode && it.region == regions.getState() }.host

    /**
     * Where records and logs go: the server's writer host, else the host the configuration came from.
     */
    override val writerHost: String
        get() = serverWriterHost.value ?: apiHost

    init {
        listeners.add(object : SessionListener {
            override fun onKeyChanged(key: String) {
                checkRecordingConfig(key)
            }
        })
    }

    fun checkRecordingConfig(key: String) {
        apiClient.checkRecordingConfig(apiHost, key) { result ->
            when (result) {
                is TaskResult.Success -> {
                    val config = result.body
                    serverAllowedRecording.value = config.recordingAllowed
                    serverWriterHost.value = config.writerHost
                    serverStoreGroup.value = config.storeGroup
                    serverMobileData.value = config.mobileData
                    serverSensitive.value = config.sensitive
                    serverAnalytics.value = config.analytics
                    serverRecordNetwork.value = config.recordNetwork
                    screenSize.value = config.maxRecordDuration
                    serverMaxSessionDuration.value = config.maxSessionDuration
                    serverSessionTimeout.value = config.sessionTimeout
                    serverBitRate.value = config.bitRate
                    serverMaxVideoHeight.value = config.maxVideoHeight
                    serverSessionUrlPattern.value = config.sessionUrlPattern?.let { RecordEvent(it) }
                    serverVisitorUrlPattern.value = config.visitorUrlPattern?.let { VisitorUrlTemplate(it) }
                    videoDimensions.serverFrameRate = config.frameRate
                    renderingConfig.serverRenderingMode = config.renderingMode
                    listeners.forEach { it.onRecordingStarted() }
                }
                is TaskResult.Failure -> {
                    ApiLogger.logSetupError(result.responseCode, result.error)
                    Logger.w(1L, TAG) { "checkRecordingConfig(): failed with code ${result.responseCode}" }
                }
            }
        }
    }

    override fun getRecordingState(sessionId: String): RecordingState = when {
        storage.isSessionStorageFull() -> RecordingState.NotAllowed(RecordingState.NotAllowed.Cause.NOT_ENOUGH_STORAGE_SPACE)
        !serverAllowedRecording.getState() -> RecordingState.NotAllowed(RecordingState.NotAllowed.Cause.DISABLED_EXTERNALLY)
        else -> RecordingState.Allowed
    }

    /**
     * The session's setup: the one it was bound to, else the server's current one (which the
     * session is then bound to); null while the server has given none.
     */
    fun setupConfigurationFor(sessionId: String, visitorId: String): SetupConfiguration? {
        sessionConfigurationStorage.getConfiguration(sessionId)?.let { return it }
        val writerHost = serverWriterHost.value ?: return null
        val storeGroup = serverStoreGroup.value ?: return null
        return SetupConfiguration(writerHost, storeGroup).also {
            sessionConfigurationStorage.putConfiguration(sessionId, it)
        }
    }
}
