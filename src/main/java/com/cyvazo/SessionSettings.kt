/*
 * Holds the session configuration as inner setting classes. Each one combines a local override, an
 * optional server value kept in ISessionRecordingStorage, and a fallback default into one
 * effective state. Setting the SDK key resolves an environment prefix and persists the resulting
 * key. When the key changes, resetServerSettings wipes the stored server values. Frame rate and
 * rendering mode recompute their state whenever the override or the server value changes, and push
 * it to the RecordIndexListener or to the registered SessionListener set. clear() calls reset on
 * most settings; limits, the exclusion lists and checkTimeoutSetting are left untouched.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.api.enumeration.Region
import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.storage.ISessionRecordingStorage

internal abstract class SessionSettings(
    protected val storage: ISessionRecordingStorage,
    private val frameCapturer: RecordIndexListener
) : ConfigurationHandler {

    companion object {
        /**
         * Used when neither an override nor a server frame rate is set; it lies inside the 1..10
         * range that isValidFrameRate accepts.
         */
        private const val DEFAULT_FRAME_RATE = 2

        /**
         * Flush interval in milliseconds, applied while no override is set.
         */
        private const val DEFAULT_FLUSH_INTERVAL_MS = 125L
    }

    /**
     * Within this class, only SdkSettingKey's key resolution assigns it, according to the key
     * prefix.
     */
    protected var sessionMode = Environment.Production

    /**
     * Being a HashSet, a listener added twice is held once and notification order is not defined;
     * SdkSettingKey and RenderingModeSetting notify it.
     */
    override val listeners: MutableCollection<SessionListener> = HashSet()

    /**
     * Its init block runs before the settings declared below exist. With a null key, resolveKey
     * never calls resetServerSettings, so those not yet initialized properties are not touched.
     */
    override val keyValueTags = SdkSettingKey()

    override val videoDimensions = FrameRate()
    override val limits = FlushInterval()

    override val ignoredActivities = ExcludedActivities()
    override val ignoredFragments = ExcludedFragments()

    open val serverBitRate = ServerBitRate()
    open val serverSensitive = ServerSensitive()
    open val serverAllowedRecording = ServerAllowedRecording()
    open val serverAnalytics = ServerAnalytics()
    open val serverMobileData = ServerMobileData()
    open val serverMaxSessionDuration = ServerMaxSessionDuration()
    /**
     * screenSize holds the server's max record duration, defaulting to fifteenSeconds.
     */
    override val screenSize = ServerMaxRecordDuration()
    open val serverMaxVideoHeight = ServerMaxVideoHeight()

    private val defaultFrameLimit = TimeConstants.twoMinutes.toInt()

    open val serverSessionTimeout = ServerSessionTimeout()
    open val serverRecordNetwork = ServerRecordNetwork()
    open val serverSessionUrlPattern = ServerSessionUrlPattern()
    open val serverVisitorUrlPattern = ServerVisitorUrlPattern()
    open val serverWriterHost = ServerWriterHost()
    open val serverStoreGroup = ServerStoreGroup()

    override val renderingConfig = RenderingModeSetting()

    override val regions = RegionSetting()

    override val userProperties = AppTokenSetting()

    /**
     * Neither clear() nor resetServerSettings touches this setting.
     */
    protected val checkTimeoutSetting = ServerCheckTimeout()

    /**
     * Runs when a new non-empty SDK key differs from the stored one, so server values kept under
     * the old key do not carry over. For frame rate and rendering mode, the null setter also
     * deletes the stored value and recomputes the applied state. The session and visitor URL
     * patterns and the check timeout are not cleared here.
     */
    private fun resetServerSettings() {
        videoDimensions.serverFrameRate = null
        serverBitRate.value = null
        serverAnalytics.value = null
        serverAllowedRecording.value = null
        serverSensitive.value = null
        screenSize.value = null
        serverMaxSessionDuration.value = null
        serverMaxVideoHeight.value = null
        serverMobileData.value = null
        serverStoreGroup.value = null
        serverWriterHost.value = null
        serverSessionTimeout.value = null
        serverRecordNetwork.value = null
        renderingConfig.serverRenderingMode = null
    }

    /**
     * keyValueTags.reset() clears only the in-memory key: resolveKey writes nothing for null, so
     * the stored key remains.
     */
    override fun clear() {
        keyValueTags.reset()
        videoDimensions.reset()
        serverBitRate.reset()
        serverSensitive.reset()
        serverAllowedRecording.reset()
        serverAnalytics.reset()
        serverMobileData.reset()
        serverMaxSessionDuration.reset()
        screenSize.reset()
        serverMaxVideoHeight.reset()
        serverSessionTimeout.reset()
        serverRecordNetwork.reset()
        serverSessionUrlPattern.reset()
        serverVisitorUrlPattern.reset()
        serverWriterHost.reset()
        serverStoreGroup.reset()
        renderingConfig.reset()
        userProperties.reset()
        regions.reset()
    }

    /**
     * Keeps the raw key as given (preference) and the key after prefix handling (state).
     */
    inner class SdkSettingKey : PreferenceHolder<String, String?> {
        private var pendingKey: String? = null
        private var resolvedKey: String? = null

        init {
            applyKey()
        }

        override fun getPreference(): String? {
            return pendingKey
        }

        override fun getState(): String? {
            return resolvedKey
        }

        override fun setPreference(value: String?) {
            pendingKey = value
            applyKey()
        }

        // Keys prefixed with "alfa_" or "beta_" select that environment; the prefix is stripped
        private fun resolveKey(newKey: String?): String? {
            // Example: "beta_abc" stores "abc", sets Beta and returns "abc"; a key without a
            // prefix is stored unchanged under Production. replace removes every occurrence of the
            // prefix text, not only the leading one. A null key writes nothing and leaves
            // sessionMode as it was.
            val previousKey = storage.readSdkSettingKey()
            val resolvedKey = when {
                newKey == null -> null
                newKey.startsWith("alfa_") -> {
                    newKey.replace("alfa_", "").also {
                        storage.writeSdkSettingKey(it)
                        sessionMode = Environment.Alfa
                    }
                }
                newKey.startsWith("beta_") -> {
                    newKey.replace("beta_", "").also {
                        storage.writeSdkSettingKey(it)
                        sessionMode = Environment.Beta
                    }
                }
                else -> {
                    newKey.apply {
                        storage.writeSdkSettingKey(this)
                        sessionMode = Environment.Production
                    }
                }
            }

            // previousKey was read before the write above, so the comparison is against the key
            // persisted by an earlier call. Null or empty keys never trigger a reset, and setting
            // "abc" twice keeps the server values.
            if (newKey?.isNotEmpty() == true && resolvedKey != previousKey) {
                resetServerSettings()
            }

            return resolvedKey
        }

        /**
         * Leaves storage and sessionMode unchanged and notifies no listener, because resolveKey
         * returns null without side effects.
         */
        fun reset() {
            setPreference(null)
        }

        /**
         * Listeners hear every non-empty resolved key, even when it equals the previous one; an
         * empty string is stored but not announced.
         */
        private fun applyKey() {
            resolvedKey = resolveKey(getPreference())
            if (!resolvedKey.isNullOrEmpty()) {
                listeners.forEach {
                    it.onKeyChanged(resolvedKey!!)
                }
            }
        }
    }

    /**
     * Chooses the override, then the server value, then DEFAULT_FRAME_RATE, and pushes the result
     * to frameCapturer.
     */
    inner class FrameRate : StateBinding<Int, Int, Int> {
        private var frameRateOverride: Int? = null
        private val fallbackFrameRate: Int = DEFAULT_FRAME_RATE
        private var appliedFrameRate: Int = DEFAULT_FRAME_RATE

        /**
         * Initialized straight from storage; the custom setter does not run for this initializer,
         * so nothing is written back at construction. It is declared before init so applyFrameRate
         * sees the stored value.
         */
        var serverFrameRate: Int? = storage.readServerFrameRate()
            set(value) {
                field = value
                persistServerFrameRate(value)
                applyFrameRate()
            }

        init {
            applyFrameRate()
        }

        override fun getPreference(): Int? {
            return frameRateOverride
        }

        override fun getState(): Int {
            return appliedFrameRate
        }

        override fun setPreference(value: Int?) {
            frameRateOverride = value
            applyFrameRate()
        }

        private fun persistServerFrameRate(framerate: Int?) {
            if (framerate != null) {
                storage.writeServerFrameRate(framerate)
            } else {
                storage.deleteServerFrameRate()
            }
        }

        /**
         * Both steps reapply the rate, so frameCapturer can be called twice: first with the server
         * value, then with the default once the stored server value is deleted.
         */
        fun reset() {
            setPreference(null)
            serverFrameRate = null
        }

        /**
         * An out-of-range pick is not replaced by the next source; the previous applied rate stays
         * and frameCapturer is not called. Example: override 15 with server 4 leaves
         * appliedFrameRate at its prior value, not 4.
         */
        private fun applyFrameRate() {
            (getPreference() ?: serverFrameRate ?: fallbackFrameRate).let { framerate ->
                if (isValidFrameRate(framerate)) {
                    frameCapturer.onIndexChanged(framerate)
                    appliedFrameRate = framerate
                }
            }
        }

        private fun isValidFrameRate(frameRate: Int?): Boolean {
            // The null branch cannot be reached from applyFrameRate, whose elvis chain ends in a
            // non-null default.
            return frameRate?.let { it in 1..10 } ?: true
        }
    }

    /**
     * Effective interval is the override if set, else 125 ms; any Long is accepted without a range
     * check and nothing is persisted.
     */
    inner class FlushInterval : PreferenceHolder<Long, Long> {
        private var intervalOverride: Long? = null
        private val defaultInterval: Long = DEFAULT_FLUSH_INTERVAL_MS
        private var appliedInterval: Long = DEFAULT_FLUSH_INTERVAL_MS

        init {
            applyInterval()
        }

        override fun getPreference(): Long? {
            return intervalOverride
        }

        override fun getState(): Long {
            return appliedInterval
        }

        override fun setPreference(value: Long?) {
            intervalOverride = value
            applyInterval()
        }

        private fun applyInterval() {
            appliedInterval = getPreference() ?: defaultInterval
        }
    }

    /**
     * There is only one set: applyExcluded points excludedActivities at the cache instance itself,
     * so additions made through getExcludedView show up in getExcluded.
     */
    inner class ExcludedActivities : ClassFilter<Class<out Activity>> {
        private var excludedActivities: Set<Class<out Activity>> = emptySet()
        private var excludedActivitiesCache: MutableSet<Class<out Activity>> = LinkedHashSet()

        init {
            applyExcluded()
        }

        override fun getExcludedView(): MutableSet<Class<out Activity>> {
            return excludedActivitiesCache
        }

        override fun getExcluded(): Set<Class<out Activity>> {
            return excludedActivities
        }

        private fun applyExcluded() {
            excludedActivities = getExcludedView()
        }
    }

    /**
     * Same arrangement as ExcludedActivities, for fragment classes.
     */
    inner class ExcludedFragments : ClassFilter<Class<out Fragment>> {
        private var excludedFragments: Set<Class<out Fragment>> = emptySet()
        private var excludedFragmentsCache: MutableSet<Class<out Fragment>> = LinkedHashSet()

        init {
            applyExcluded()
        }

        override fun getExcludedView(): MutableSet<Class<out Fragment>> {
            return excludedFragmentsCache
        }

        override fun getExcluded(): Set<Class<out Fragment>> {
            return excludedFragments
        }

        private fun applyExcluded() {
            excludedFragments = getExcludedView()
        }
    }

    /**
     * persist maps null to a delete and any other value to a write; load returns null when storage
     * holds nothing.
     */
    inner class ServerBitRate : Setting<Int>(80000) {
        override fun persist(value: Int?) {
            when (value) {
                null -> storage.deleteServerBitRate()
                else -> storage.writeServerBitRate(value)
            }
        }

        override fun load(): Int? {
            return storage.readServerBitRate()
        }
    }

    /**
     * The Boolean server settings fall back to defaultValue in load, so they never yield null.
     * Several Int and Long settings below return null when storage is empty.
     */
    inner class ServerSensitive : Setting<Boolean>(false) {
        override fun persist(value: Boolean?) {
            when (value) {
                null -> storage.deleteServerIsSensitive()
                else -> storage.writeServerIsSensitive(value)
            }
        }

        override fun load(): Boolean {
            return storage.readServerIsSensitive() ?: defaultValue
        }
    }

    inner class ServerAllowedRecording : Setting<Boolean>(true) {
        override fun persist(value: Boolean?) {
            when (value) {
                null -> storage.deleteServerIsAllowedRecording()
                else -> storage.writeServerIsAllowedRecording(value)
            }
        }

        override fun load(): Boolean {
            return storage.readServerIsAllowedRecording() ?: defaultValue
        }
    }

    inner class ServerAnalytics : Setting<Boolean>(false) {
        override fun persist(value: Boolean?) {
            when (value) {
                null -> storage.deleteServerAnalytics()
                else -> storage.writeServerAnalytics(value)
            }
        }

        override fun load(): Boolean {
            return storage.readServerAnalytics() ?: defaultValue
        }
    }

    inner class ServerMobileData : Setting<Boolean>(false) {
        override fun persist(value: Boolean?) {
            when (value) {
                null -> storage.deleteServerMobileData()
                else -> storage.writeServerMobileData(value)
            }
        }

        override fun load(): Boolean {
            return storage.readServerMobileData() ?: defaultValue
        }
    }

    /**
     * Default is TimeConstants.oneHour converted to Int.
     */
    inner class ServerMaxSessionDuration : Setting<Int>(TimeConstants.oneHour.toInt()) {
        override fun persist(value: Int?) {
            when (value) {
                null -> storage.deleteServerMaxSessionDuration()
                else -> storage.writeServerMaxSessionDuration(value)
            }
        }

        override fun load(): Int? {
            return storage.readServerMaxSessionDuration()
        }
    }

    inner class ServerMaxRecordDuration : Setting<Int>(TimeConstants.fifteenSeconds.toInt()) {
        override fun persist(value: Int?) {
            when (value) {
                null -> storage.deleteServerMaxRecordDuration()
                else -> storage.writeServerMaxRecordDuration(value)
            }
        }

        override fun load(): Int? {
            return storage.readServerMaxRecordDuration()
        }
    }

    /**
     * Default maximum height is 720.
     */
    inner class ServerMaxVideoHeight : Setting<Int>(720) {
        override fun persist(value: Int?) {
            when (value) {
                null -> storage.deleteMaxVideoHeight()
                else -> storage.writeMaxVideoHeight(value)
            }
        }

        override fun load(): Int? {
            return storage.readMaxVideoHeight()
        }
    }

    /**
     * Default is TimeConstants.oneMinute; load can still return null when nothing is stored.
     */
    inner class ServerSessionTimeout : Setting<Long>(TimeConstants.oneMinute) {
        override fun persist(value: Long?) {
            when (value) {
                null -> storage.deleteServerSessionTimeout()
                else -> storage.writeServerSessionTimeout(value)
            }
        }

        override fun load(): Long? {
            return storage.readServerSessionTimeout()
        }
    }

    inner class ServerRecordNetwork : Setting<Boolean>(true) {
        override fun persist(value: Boolean?) {
            when (value) {
                null -> storage.deleteServerRecordNetwork()
                else -> storage.writeServerRecordNetwork(value)
            }
        }

        override fun load(): Boolean {
            return storage.readServerRecordNetwork() ?: defaultValue
        }
    }

    /**
     * Only the pattern string is persisted and load wraps it in a new RecordEvent. A value whose
     * pattern is null deletes the stored entry.
     */
    inner class ServerSessionUrlPattern : Setting<RecordEvent?>(null) {
        override fun persist(value: RecordEvent?) {
            when (val pattern = value?.pattern) {
                null -> storage.deleteServerSessionUrlPattern()
                else -> storage.writeServerSessionUrlPattern(pattern)
            }
        }

        override fun load(): RecordEvent? {
            return storage.readServerSessionUrlPattern()?.let { RecordEvent(it) }
        }
    }

    /**
     * Stores only the pattern string, as ServerSessionUrlPattern does, rebuilding a
     * VisitorUrlTemplate on load.
     */
    inner class ServerVisitorUrlPattern : Setting<VisitorUrlTemplate?>(null) {
        override fun persist(value: VisitorUrlTemplate?) {
            when (val pattern = value?.pattern) {
                null -> storage.deleteServerVisitorUrlPattern()
                else -> storage.writeServerVisitorUrlPattern(pattern)
            }
        }

        override fun load(): VisitorUrlTemplate? {
            return storage.readServerVisitorUrlPattern()?.let { VisitorUrlTemplate(it) }
        }
    }

    /**
     * Has no default, so an empty storage slot yields null.
     */
    inner class ServerWriterHost : Setting<String?>(null) {
        override fun persist(value: String?) {
            when (value) {
                null -> storage.deleteServerWriterHost()
                else -> storage.writeServerWriterHost(value)
            }
        }

        override fun load(): String? {
            return storage.readServerWriterHost()
        }
    }

    inner class ServerStoreGroup : Setting<String?>(null) {
        override fun persist(value: String?) {
            when (value) {
                null -> storage.deleteServerStoreGroup()
                else -> storage.writeServerStoreGroup(value)
            }
        }

        override fun load(): String? {
            return storage.readServerStoreGroup()
        }
    }

    /**
     * The local preference is a RenderingMode and the server value a String; both resolve to a
     * CaptureMode that defaults to NativeMode.
     */
    inner class RenderingModeSetting : StateBinding<RenderingMode, String, CaptureMode> {
        private var renderingModeOverride: RenderingMode? = null
        private val renderingMode: CaptureMode = CaptureMode.NativeMode
        private var currentState: CaptureMode = renderingMode

        /**
         * Read from storage without running the setter. The setter persists or deletes the value,
         * then reapplies the mode.
         */
        var serverRenderingMode: String? = storage.readServerInternalRenderingMode()
            set(value) {
                field = value
                when (value) {
                    null -> storage.deleteServerInternalRenderingMode()
                    else -> storage.writeServerInternalRenderingMode(value)
                }
                applyRenderingMode()
            }

        init {
            applyRenderingMode()
        }

        override fun getPreference(): RenderingMode? {
            return renderingModeOverride
        }

        override fun getState(): CaptureMode {
            return currentState
        }

        override fun setPreference(value: RenderingMode?) {
            renderingModeOverride = value
            applyRenderingMode()
        }

        /**
         * Listeners are notified once per step, so twice in total.
         */
        fun reset() {
            setPreference(null)
            serverRenderingMode = null
        }

        // A local override wins over the server value, which wins over the default
        private fun applyRenderingMode() {
            // NO_RENDERING depends on the current state. From Native it becomes NoRendering(true),
            // from Wireframe NoRendering(false), and an existing NoRendering is kept as is, flag
            // included.
            val oldState = getState()
            val newMode = getPreference()
            newMode?.let {
                val newState = when (it) {
                    RenderingMode.NO_RENDERING -> when (oldState) {
                        CaptureMode.NativeMode -> CaptureMode.NoRendering(true)
                        is CaptureMode.NoRendering -> oldState
                        CaptureMode.WireframeMode -> CaptureMode.NoRendering(false)
                    }
                    RenderingMode.NATIVE -> CaptureMode.NativeMode
                    RenderingMode.WIREFRAME -> CaptureMode.WireframeMode
                }
                setRenderingState(newState)
                return
            }
            // Reached only without an override. Unknown strings fall back to Native, "blueprint"
            // and "icon_blueprint" both map to Wireframe, and "no_rendering" gives
            // NoRendering(true) whatever the old state was.
            serverRenderingMode?.let {
                val newState = when (it) {
                    "native" -> CaptureMode.NativeMode
                    "wireframe" -> CaptureMode.WireframeMode
                    "no_rendering" -> CaptureMode.NoRendering(true)
                    "icon_blueprint" -> CaptureMode.WireframeMode
                    "blueprint" -> CaptureMode.WireframeMode
                    else -> CaptureMode.NativeMode
                }
                setRenderingState(newState)
                return
            }
            setRenderingState(renderingMode)
        }

        /**
         * Notifies every listener on each call, even when the state did not change.
         */
        private fun setRenderingState(newState: CaptureMode) {
            currentState = newState
            listeners.forEach { it.onModeChanged(getState()) }
        }
    }

    /**
     * Falls back to Region.EU when there is no override; nothing is read from or written to
     * storage.
     */
    inner class RegionSetting : PreferenceHolder<Region, Region> {
        private var regionOverride: Region? = null
        private var regionValue = Region.EU

        init {
            applyRegion()
        }

        override fun getPreference(): Region? {
            return regionOverride
        }

        override fun getState(): Region {
            return regionValue
        }

        override fun setPreference(value: Region?) {
            regionOverride = value
            applyRegion()
        }

        fun reset() {
            setPreference(null)
        }

        private fun applyRegion() {
            regionValue = getPreference() ?: Region.EU
        }
    }

    /**
     * Copies the preference straight into the state, with no validation and no storage.
     */
    inner class AppTokenSetting : PreferenceHolder<String, String?> {
        private var appToken: String? = null
        private var appTokenCache: String? = null

        init {
            applyAppToken()
        }

        override fun getPreference(): String? {
            return appToken
        }

        override fun getState(): String? {
            return appTokenCache
        }

        override fun setPreference(value: String?) {
            appToken = value
            applyAppToken()
        }

        fun reset() {
            setPreference(null)
        }

        private fun applyAppToken() {
            appTokenCache = getPreference()
        }
    }

    /**
     * Default 0; load substitutes defaultValue, so it never returns null.
     */
    inner class ServerCheckTimeout : Setting<Long>(0L) {
        override fun persist(value: Long?) {
            when (value) {
                null -> storage.deleteServerCheckTimeout()
                else -> storage.writeServerCheckTimeout(value)
            }
        }

        override fun load(): Long {
            return storage.readServerCheckTimeout() ?: defaultValue
        }
    }
}
