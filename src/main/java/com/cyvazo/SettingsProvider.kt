/*
 * Serves SdkConfig values by reading states from the ConfigurationHandler and the recording status
 * from the SdkController. The excluded activity and fragment sets are read once, when the provider
 * is built. Rendering mode, frame rate, project key and flag checks are read on each access, and
 * each of these first logs its ApiCallMetric.
 */
package com.cyvazo

import android.app.Activity
import androidx.fragment.app.Fragment
import com.cyvazo.android.core.api.enumeration.Status
import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.common.utils.extensions.areFlagsEnabled
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

internal class SettingsProvider(
        private val configurationHandler: ConfigurationHandler,
        private val metricsHandler: Metrics,
        private val recordingStateHandler: SdkController
) : SdkConfig {

    /**
     * Built once at construction and kept, so both getters return this same set each time.
     */
    private val excludedActivities: Set<Class<out Activity>> = configurationHandler.ignoredActivities.getExcludedView()
    private val excludedFragments: Set<Class<out Fragment>> = configurationHandler.ignoredFragments.getExcludedView()

    override val activityClasses: Set<Class<out Activity>>
        get() = excludedActivities

    override val fragmentClasses: Set<Class<out Fragment>>
        get() = excludedFragments

    override val renderingMode: RenderingMode
        get() {
            metricsHandler.log(ApiCallMetric.GetRenderingModeState)
            // The stored state is converted with toRenderingMode on every read.
            return configurationHandler.renderingConfig.getState().toRenderingMode()
        }

    override val frameRate: Int
        get() {
            metricsHandler.log(ApiCallMetric.GetFrameRateState)
            // The frame rate is taken from the videoDimensions state.
            return configurationHandler.videoDimensions.getState()
        }

    override val projectKey: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetProjectKeyState)
            return configurationHandler.keyValueTags.getState()
        }

    /**
     * Passed straight through, with no metric logged.
     */
    override val status: Status
        get() = recordingStateHandler.status

    /**
     * Logs the tracking-state metric, then asks areFlagsEnabled whether the limits state enables
     * the given bit flags.
     */
    override fun hasFlag(flags: Long): Boolean {
        metricsHandler.log(ApiCallMetric.IsTrackingEnabledState)
        return configurationHandler.limits.getState().areFlagsEnabled(flags)
    }
}
