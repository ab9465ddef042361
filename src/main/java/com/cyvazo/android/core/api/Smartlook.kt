/*
 * Serves as the single entry point of the public API. Its constructor takes the internal
 * controllers and wraps each one in a thin facade such as User, Preferences or State. The
 * recording, tracking and mask calls forward directly to the recording controller, and the shared
 * instance is looked up from the manager on each access.
 */
package com.cyvazo.android.core.api

import com.cyvazo.AppConfig
import com.cyvazo.LogConfiguration
import com.cyvazo.ProjectInfo
import com.cyvazo.RecordingController
import com.cyvazo.SdkConfig
import com.cyvazo.SensitivityHandler
import com.cyvazo.SessionConfig
import com.cyvazo.SmartlookManager
import com.cyvazo.VideoRecordingOptions
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest

@Suppress("unused")
class Smartlook internal constructor(
    private val coreApi: RecordingController,
    userApi: ProjectInfo,
    sessionApi: SessionConfig,
    setupConfigurationApi: AppConfig,
    preferencesApi: VideoRecordingOptions,
    stateApi: SdkConfig,
    logApi: LogConfiguration,
    sensitivityApi: SensitivityHandler
) {
    companion object {
        /**
         * Read from the manager each time, so callers get whichever instance is active at that
         * moment.
         */
        @JvmStatic
        val instance: Smartlook
            get() = SmartlookManager.activeSmartlook
    }

    val eventProperties: Properties

    val log: Log

    val preferences: Preferences

    val sensitivity: Sensitivity

    val setupConfiguration: SetupConfiguration

    val state: State

    val user: User

    var recordingMask: RecordingMask?
        get() = coreApi.recordingMask
        set(value) {
            coreApi.recordingMask = value
        }

    init {
        // User also receives the session config, because it builds and owns the Session facade.
        user = User(userApi, sessionApi)
        this.setupConfiguration = SetupConfiguration(setupConfigurationApi)
        preferences = Preferences(preferencesApi)
        state = State(stateApi)
        log = Log(logApi)
        sensitivity = Sensitivity(sensitivityApi)
        // Captured once here; later reads return this same reference instead of asking the
        // controller again.
        eventProperties = coreApi.properties
    }

    fun reset() = coreApi.reset()

    fun start() = coreApi.start()

    fun stop() = coreApi.stop()

    /**
     * JvmOverloads generates a Java overload without properties, which then passes null.
     */
    @JvmOverloads
    fun trackEvent(name: String, properties: Properties? = null) = coreApi.trackEvent(name, properties)

    @JvmOverloads
    fun trackNavigationEnter(name: String, properties: Properties? = null) = coreApi.trackNavigationEnter(name, properties)

    @JvmOverloads
    fun trackNavigationExit(name: String, properties: Properties? = null) = coreApi.trackNavigationExit(name, properties)

    @JvmOverloads
    fun trackNetworkRequest(request: SmartlookNetworkRequest, properties: Properties? = null) = coreApi.sendNetworkRequest(request, properties)
}
