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

        if (trackingHandler.isTrackingEnabled(16L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.DoubleTap::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.LongPress::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Swipe::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Pinch::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Rotation::class)
        }
        // Pointer is added by each of the 16L, 8L and 4L branches, so it stays allowed while any
        // one of them is enabled.
        if (trackingHandler.isTrackingEnabled(8L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.RageTap::class)
        }
        if (trackingHandler.isTrackingEnabled(64L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Keyboard::class)
        }
        if (trackingHandler.isTrackingEnabled(4L)) {
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Pointer::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Touch.Gesture.Tap::class)
            Interactions.allowedInteractions.plusAssign(Interaction.Focus::class)
        }
        // phone buttons are always tracked
        Interactions.allowedInteractions.plusAssign(Interaction.PhoneButton::class)
    }

    override fun setProjectKey(value: String) {
        val isValidProjectKey = value.validate(ProjectKeyValidator)

        // Only the first valid key is stored. A later valid key is logged and not applied, and an
        // invalid key changes nothing.
        if (isValidProjectKey) {
            // if project key was null or empty before
            if (configurationHandler.keyValueTags.get().isNullOrEmpty()) {
                configurationHandler.keyValueTags.set(value)
            } else {
                ApiLogger.logProjectKeyChangedAfterSet()
            }
        }

        // Logged on every call, valid or not, and carries the validation result.
        metricsHandler.log(ApiCallMetric.SetProjectKeyPreference(isValidProjectKey))
    }

    override fun getProjectKey(): String? {
        metricsHandler.log(ApiCallMetric.GetProjectKeyPreference)

        return configurationHandler.keyValueTags.get()
    }

    /**
     * Fetched once, when the handler is constructed, not on each access.
     */
    override val activityClasses: Set<Class<out Activity>> =
        configurationHandler.ignoredActivities.get()

    override val fragmentClasses: Set<Class<out Fragment>> =
        configurationHandler.ignoredFragments.get()

    override fun getFrameRate(): Int? {
        metricsHandler.log(ApiCallMetric.GetFrameRatePreference)

        return configurationHandler.videoDimensions.get()
    }

    override fun setFrameRate(value: Int?) {
        configurationHandler.videoDimensions.set(value)

        metricsHandler.log(ApiCallMetric.SetFrameRatePreference)
    }

    override fun getRenderingMode(): RenderingMode {
        metricsHandler.log(ApiCallMetric.GetRenderingModePreference)

        return configurationHandler.renderingConfig.get()
    }

    override fun setRenderingMode(value: RenderingMode) {
        configurationHandler.renderingConfig.set(value)

        metricsHandler.log(ApiCallMetric.SetRenderingModePreference)
    }

    override fun setFlag(key: Long, value: Boolean) {
        value.let { if (it) ApiCallMetric.EnableTrackingPreference else ApiCallMetric.DisableTrackingPreference }
            .let { metricsHandler.log(it) }

        // Starts from the stored limits, or the default when none is stored, then applies key with
        // value.
        configurationHandler.limits.set(
            configurationHandler.limits.getOrDefault()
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

        return configurationHandler.limits.getOrDefault().areFlagsEnabled(flags)
    }
}
