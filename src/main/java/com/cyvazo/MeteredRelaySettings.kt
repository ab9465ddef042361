/*
 * Exposes the app key and region held in configurationHandler's preference holders, logging an
 * API-call metric on each read and write.
 */
package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Region
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

internal class MeteredRelaySettings(
    private val configurationHandler: ConfigurationHandler,
    private val metricsHandler: Metrics
) : AppConfig {

    override var appKey: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetRelayProxyHost)
            // The getter logs before reading; the setter logs only after setPreference returns, so
            // a write that throws records no metric.
            return configurationHandler.userProperties.getState()
        }
        set(value) {
            configurationHandler.userProperties.setPreference(value)
            metricsHandler.log(ApiCallMetric.SetRelayProxyHost)
        }

    override var region: Region?
        get() {
            metricsHandler.log(ApiCallMetric.GetRegion)
            return configurationHandler.regions.getState()
        }
        set(value) {
            configurationHandler.regions.setPreference(value)
            metricsHandler.log(ApiCallMetric.SetRegion)
        }
}
