/*
 * Builds the SDK's shared objects on first use and wires them to one another. Each property is a
 * Kotlin lazy value, so asking for one builds the others it reads. Declaration order therefore
 * does not matter, but a cycle among the builders would recurse during initialization. Every
 * consumer gets the same instance.
 */
package com.cyvazo

import com.cyvazo.android.di.DIRest
import com.cyvazo.android.restApi.handler.WriterApiHandler
import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.job.JobIdStorage
import com.cyvazo.sdk.common.job.JobManager
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.storage.SessionRecordingStorage

/*
    Holds the SDK's lazily created dependencies.
 */
internal object ServiceLocator {

    /**
     * Reads SmartlookManager.application when first accessed, so the application must be set
     * before this or recordingStorage is touched.
     */
    val jobManager: IJobManager by lazy { JobManager.attach(SmartlookManager.application) }

    val recordingStorage: SessionRecordingStorage by lazy { SessionRecordingStorage(SmartlookManager.application) }

    /**
     * Callers see only the declared type. Building it also builds the private recordingController
     * and idleDetector.
     */
    val sessionTracker: RecordingController by lazy {
        EventTracker(logManager, logger, Metrics, recordingController, idleDetector)
    }

    val eventSender: ProjectInfo by lazy {
        UserManager(eventBuffer, sessionRecorder, Metrics)
    }

    val frameRecorder: AppConfig by lazy {
        MeteredRelaySettings(configManager, Metrics)
    }

    val viewManager: VideoRecordingOptions by lazy { PreferencesHandler(configManager, logManager, Metrics) }

    val sessionStore: SdkConfig by lazy { SettingsProvider(configManager, Metrics, recordingController) }

    val dataCollector: LogConfiguration by lazy { LogSettingsProxy() }

    val requestManager: SessionConfig by lazy { SessionController(sessionRecorder, Metrics) }

    val touchTracker: SensitivityHandler by lazy { MetricSensitivityHandler(appLifecycle, Metrics) }

    private val recordingController by lazy { SdkController(sdkLifecycle, configManager, sessionRecorder, Metrics) }

    /**
     * Shares DIRest.restHandler with apiClient and apiService.
     */
    val writerApiHandler by lazy {
        WriterApiHandler(DIRest.restHandler, recordingStorage, eventBuffer, DeviceInfo, ApiUrlProvider.instance, RootDetector)
    }

    private val apiClient by lazy { ApiClient(DIRest.restHandler) }

    val apiService by lazy { InternalLogApiHandler(DIRest.restHandler) }

    /**
     * Many builders take configManager, including the ones behind logManager, frameRecorder,
     * viewManager and sessionStore. Touching any of them first builds this and its whole chain:
     * apiClient, jobManager, recordingTracker and jobIdStorage.
     */
    val configManager: ConfigManager by lazy {
        ConfigManager(
            apiClient, eventRecorder, recordingStorage, recordingTracker, FrameRateController(),
            jobManager, jobIdStorage
        )
    }

    private val uploadManager by lazy {
        // recordingStorage::commitPreferences is a bound reference, so evaluating it builds
        // recordingStorage and ties the callback to that single instance.
        UploadManager(sdkLifecycle, sessionRecorder, logger, recordingSession, recordingStorage, recordingStorage::commitPreferences)
    }

    private val analyticsTracker by lazy { AnalyticsTracker(sessionRecorder, logger) }

    val frameCollector by lazy {
        InternalLogHandler(recordingStorage, DeviceInfo, ApiUrlProvider.instance, RootDetector, jobManager, configManager)
    }

    private val logManager by lazy { TrackingHandler(configManager) }

    val sdkLifecycle by lazy { SdkLifecycle() }

    /**
     * Reaching metricsTracker pulls in logger, and through it the full sessionRecorder graph.
     */
    val screenRecorder by lazy { VideoCaptureHandler(recordingStorage, settings, configManager, metricsTracker) }

    private val settings by lazy { ScreenshotCapturer() }

    val recordingSession by lazy { ApplicationTimeTracker(recordingStorage) }

    private val appLifecycle by lazy { SensitiveViewRegistry() }

    val eventBuffer by lazy { DeviceIdentifier(recordingStorage) }

    private val uploadWorker by lazy {
        ClosedSessionRecordHandler(jobManager, configManager, taskScheduler, recordingStorage, recordingTracker, videoRenderer, jobIdStorage)
    }

    val videoRenderer by lazy { VideoRenderer(recordingStorage) }

    private val screenCapture by lazy { RecordNormalizer() }

    private val taskScheduler by lazy { TaskScheduler(eventBuffer, recordingStorage) }

    /**
     * Building this creates uploadWorker and sessionMonitor, which in turn need configManager,
     * taskScheduler and videoRenderer.
     */
    val sessionRecorder by lazy {
        SessionHandler(screenCapture, logManager, sessionMonitor, uploadWorker, configManager, recordingStorage, taskScheduler, Metrics)
    }

    private val logger by lazy { NavigationTracker(sessionRecorder, logManager) }

    private val eventRecorder by lazy { SessionConfigurationStorage(recordingStorage) }

    /**
     * One JobIdStorage, created from recordingStorage, is shared by configManager, uploadWorker
     * and recordingTracker.
     */
    val jobIdStorage: JobIdStorage by lazy { JobIdStorage.init(recordingStorage) }

    val recordingTracker by lazy { RecordingTracker(recordingStorage, taskScheduler, eventRecorder, jobIdStorage) }

    val metricsTracker by lazy { MetricsTracker(logger, uploadManager, analyticsTracker) }

    private val idleDetector by lazy { BridgeInfoRegistry() }

    /**
     * Needs jobManager and configManager, so the application must already be available when
     * sessionRecorder is first built.
     */
    private val sessionMonitor by lazy { SessionMonitor(jobManager, configManager, taskScheduler, recordingTracker, videoRenderer) }

}
