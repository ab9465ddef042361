/*
 * Implements SensitivityHandler by passing view-level sensitivity to ViewSensitivity and
 * class-level sensitivity to the sensitiveTypes of the given SensitiveViewRegistry. Each call logs
 * its own ApiCallMetric. Getters log before they read, and setters log after they write.
 */
package com.cyvazo

import android.view.View
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

internal class MetricSensitivityHandler(
    private val sensitivityHandler: SensitiveViewRegistry,
    private val metricsHandler: Metrics,
) : SensitivityHandler{

    override fun getViewSensitivity(view: View): Boolean? {
        metricsHandler.log(ApiCallMetric.GetViewSensitivity)

        return ViewSensitivity.getViewSensitivity(view)
    }

    override fun setViewSensitivity(view: View, isSensitive: Boolean?) {
        // The write comes first, so the metric is logged only if that call returns normally.
        ViewSensitivity.setViewSensitivity(view, isSensitive)

        metricsHandler.log(ApiCallMetric.SetViewSensitivity)
    }

    override fun <T : View> getClassSensitivity(clazz: Class<T>): Boolean? {
        metricsHandler.log(ApiCallMetric.GetClassSensitivity)

        // The lookup uses the clazz object as passed, and the registry's result is returned
        // unchanged.
        return sensitivityHandler.sensitiveTypes.get(clazz)
    }

    /**
     * A null isSensitive removes the class from the registry.
     */
    override fun <T : View> setClassSensitivity(clazz: Class<T>, isSensitive: Boolean?) {
        if (isSensitive == null) sensitivityHandler.sensitiveTypes.remove(clazz)
        else sensitivityHandler.sensitiveTypes.put(clazz, isSensitive)

        metricsHandler.log(ApiCallMetric.SetClassSensitivity)
    }
}
