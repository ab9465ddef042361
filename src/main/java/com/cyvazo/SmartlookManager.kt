/*
 * Acts as the single entry point that chooses which Smartlook instance callers get and wires
 * capture components to the Application. Until initialize stores an Application, activeSmartlook
 * returns an instance built from stub parts. After that, it returns one built lazily from
 * ServiceLocator components. initialize also prepares storage and the lifecycle, attaches frame
 * capture and interaction tracking, and installs the sensitivity and screen-mask hooks that those
 * capturers call back into.
 */
package com.cyvazo

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Rect
import android.view.View
import com.cyvazo.android.core.api.Smartlook
import com.cyvazo.android.core.api.extension.isSensitive
import com.cyvazo.android.core.api.model.RecordingMask
import com.cyvazo.sdk.capturer.FrameCapturer
import com.cyvazo.sdk.capturer.ScreenMasksProvider
import com.cyvazo.sdk.common.utils.Region
import com.cyvazo.sdk.interactions.Interactions
import com.cyvazo.sdk.wireframe.WireframeExtractor
import com.cyvazo.sdk.wireframe.model.SensitivityDeterminer
import kotlin.reflect.KClass

object SmartlookManager {

    /**
     * Set only by initialize; whether it has been initialized decides which instance
     * activeSmartlook returns.
     */
    lateinit var application: Application

    /**
     * Built on first access from stub parts and used whenever no Application has been set.
     */
    private val fallbackSmartlook by lazy {
        Smartlook(
            NoOpTracker(),
            SessionStateProvider.Stub(),
            SessionConfigImpl(),
            RelayProxySettings(),
            LogConfig.Stub(),
            EventBuffer.Stub(),
            LogSettingsImpl(),
            EmptySensitivityHandler()
        )
    }

    /**
     * Being private and read only by activeSmartlook after initialize, this is created at most
     * once, and only once ServiceLocator is in use.
     */
    private val smartlook by lazy {
        val serviceLocator = ServiceLocator

        Smartlook(
            serviceLocator.sessionTracker,
            serviceLocator.eventSender,
            serviceLocator.requestManager,
            serviceLocator.frameRecorder,
            serviceLocator.viewManager,
            serviceLocator.sessionStore,
            serviceLocator.dataCollector,
            serviceLocator.touchTracker
        )
    }

    val activeSmartlook: Smartlook
        get() {
            return if (::application.isInitialized) {
                smartlook
            } else {
                fallbackSmartlook
            }
        }

    @SuppressLint("NewApi")
    fun initialize(application: Application) {
        this.application = application

        val serviceLocator = ServiceLocator

        // When cleanUpStorage reports false, jobManager.cancelAll runs before any capturer is
        // attached.
        if (!serviceLocator.recordingStorage.cleanUpStorage(application)) {
            serviceLocator.jobManager.cancelAll()
        }

        serviceLocator.sdkLifecycle.setup(application)

        FrameCapturer.apply {
            // The screenshot cap is set before attach, so the capturer starts with the limit
            // already in place.
            frameHolder.screenshotsCountLimit = 2
            attach(application)
        }

        // The listener below adds an event only when toRecordEvent returns non-null and a current
        // record exists; otherwise the interaction is dropped.
        Interactions.attach(application)
        // Interactions become events of the record being made.
        Interactions.listener = { interaction, legacyData ->
            interaction.toRecordEvent(legacyData)?.let { serviceLocator.sessionRecorder.getCurrentRecord()?.addEvent(it) }
        }

        // Both hooks are global properties, so each initialize call replaces whatever was
        // installed before.
        WireframeExtractor.sensitivityDeterminer = SensitivityChecker()
        FrameCapturer.screenMasksProvider = ScreenMaskProvider()
    }

    /**
     * A view's own isSensitive value wins; only when it is null does the class hierarchy decide,
     * with false as the final default.
     */
    class SensitivityChecker : SensitivityDeterminer {

        // Walks up the superclasses until one of them has an explicit sensitivity set.
        private fun isSensitiveInHierarchy(klass: KClass<out View>): Boolean {
            var currentJavaClass: Class<out View>? = klass.java
            var isSensitive: Boolean? = currentJavaClass?.isSensitive
            // Example: with B extends A extends View, where B has no value and A is true, the loop
            // stops at A and returns true; if no class has a value, the class becomes null and the
            // result is false.
            while (currentJavaClass != null && isSensitive == null) {
                // Generic erasure means the safe cast only filters null, so the walk can continue
                // past View up to Object.
                currentJavaClass = currentJavaClass.superclass as? Class<out View>
                isSensitive = currentJavaClass?.isSensitive
            }
            return isSensitive ?: false
        }

        override fun isViewSensitive(view: View): Boolean = view.isSensitive
            ?: isSensitiveInHierarchy(view::class)
    }

    /**
     * Applies the current recording mask's elements in list order, adding covering rects and
     * clipping out erasing rects.
     */
    class ScreenMaskProvider : ScreenMasksProvider {

        /**
         * Reused across calls and reset before each non-empty mask is applied, so earlier results
         * do not carry over.
         */
        private val region = Region()

        override fun onScreenMasksRequested(): List<Rect> {
            // A null mask, a null element list or an empty list yields an empty list without
            // touching region.
            return Smartlook.instance.recordingMask?.elements?.takeIf { it.isNotEmpty() }?.let { elements ->
                region.reset()

                elements.forEach { element ->
                    when (element.type) {
                        RecordingMask.Element.Type.COVERING -> {
                            region.addArea(element.rect)
                        }
                        RecordingMask.Element.Type.ERASING -> {
                            region.clipOut(element.rect)
                        }
                    }
                }

                // This non-local return exits onScreenMasksRequested directly with the region's
                // result.
                return region.result
            } ?: emptyList()
        }
    }
}
