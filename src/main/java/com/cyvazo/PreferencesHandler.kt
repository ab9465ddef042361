package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.common.utils.extensions.areFlagsEnabled
import com.cyvazo.sdk.common.utils.extensions.plusAssign
import com.cyvazo.sdk.common.utils.extensions.setFlags
import com.cyvazo.sdk.common.utils.validation.extensions.validate
import com.cyvazo.sdk.interactions.Interactions
import com.cyvazo.sdk.interactions.model.Interaction
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

internal class PreferencesHandler(
    private val configurationHandler: ConfigurationHandler,
    private val trackingHandler: TrackingHandler,
    private val metricsHandler: Metrics,
) : VideoRecordingOptions {

    /**
     * Rebuilds the allowed interaction types from the current tracking flags in limits. It runs
     * after every flag change.
     */
    private fun updateAllowedInteractions() {
        // Clearing first means a flag that was just disabled drops its types; without it, stale
        // types would stay allowed.
        Interactions.allowedInteractions.clear()

        if (trackingHandler.isFlagEnabled(16L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.DoubleTap::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.LongPress::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Swipe::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Pinch::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Rotation::class)
        }
        // Pointer is added by each of the 16L, 8L and 4L branches, so it stays allowed while any
        // one of them is enabled.
        if (trackingHandler.isFlagEnabled(8L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.RageTap::class)
        }
        if (trackingHandler.isFlagEnabled(64L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Keyboard::class)
        }
        if (trackingHandler.isFlagEnabled(4L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Tap::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Focus::class)
        }
        // phone buttons are always tracked
        Interactions.allowedInteractions.plusAssign(Interaction.PhoneButton::class)
    }

    override var projectKey: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetProjectKeyPreference)

            return configurationHandler.keyValueTags.getPreference()
        }
        set(value) {
        val isValidProjectKey = value.validate(ProjectKeyValidator)

        // Only the first valid key is stored. A later valid key is logged and not applied, and an
        // invalid key changes nothing.
        if (isValidProjectKey) {
            // if project key was null or empty before
            if (configurationHandler.keyValueTags.getPreference().isNullOrEmpty()) {
                configurationHandler.keyValueTags.setPreference(value)
            } else {
                ApiLogger.logProjectKeyChangedAfterSet()
            }
        }

        // Logged on every call, valid or not, and carries the validation result.
        metricsHandler.log(ApiCallMetric.SetProjectKeyPreference(isValidProjectKey))
        }

    /**
     * Fetched once, when the handler is constructed, not on each access.
     */
    override val activityClasses: Set<Class<out Activity>> =
        configurationHandler.ignoredActivities.getExcludedView()

    override val fragmentClasses: Set<Class<out Fragment>> =
        configurationHandler.ignoredFragments.getExcludedView()

    override var frameRate: Int?
        get() {
            metricsHandler.log(ApiCallMetric.GetFrameRatePreference)

            return configurationHandler.videoDimensions.getPreference()
        }
        set(value) {
            configurationHandler.videoDimensions.setPreference(value)

            metricsHandler.log(ApiCallMetric.SetFrameRatePreference)
        }

    override var renderingMode: RenderingMode?
        get() {
            metricsHandler.log(ApiCallMetric.GetRenderingModePreference)

            return configurationHandler.renderingConfig.getPreference()
        }
        set(value) {
            configurationHandler.renderingConfig.setPreference(value)

            metricsHandler.log(ApiCallMetric.SetRenderingModePreference)
        }

    override fun setFlag(key: Long, value: Boolean) {
        value.let { if (it) ApiCallMetric.EnableTrackingPreference else ApiCallMetric.DisableTrackingPreference }
            .let { metricsHandler.log(it) }

        // Starts from the stored limits, or the default when none is stored, then applies key with
        // value.
        configurationHandler.limits.setPreference(
            configurationHandler.limits.getState()
                .setFlags(
                    key,
                    value
                )
        )

        // Must follow the write so the interaction filter reflects the new limits.
        updateAllowedInteractions()
    }

    override fun hasFlag(flags: Long): Boolean {
        metricsHandler.log(ApiCallMetric.IsTrackingEnabledPreference)

        return configurationHandler.limits.getState().areFlagsEnabled(flags)
    }
}
