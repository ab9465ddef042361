package com.cyvazo.sdk.metrics

import com.cyvazo.sdk.metrics.annotation.MetricType
import com.cyvazo.sdk.metrics.model.base.IntMetric
import com.cyvazo.sdk.metrics.model.base.Metric

import org.json.JSONArray
import org.json.JSONObject

object Metrics : IMetrics {

    private val metrics = ArrayList<Metric>()

    // Index into metrics of the accumulated INCREMENT metric, by metric name
    private val indexByName = HashMap<String, Int>()

    /**
     * Formatting and clearing share one lock, so no metric can be cleared between them without
     * being reported.
     */
    @Synchronized
    override fun dumpMetrics(): JSONObject? {
        val data = formatJSONObject()
        invalidateMetrics()
        return data
    }

    override fun formatJSONObject(): JSONObject? {

        if (metrics.isEmpty()) return null

        // Keeps metric types in the order they first appear.
        val metricJSONArrayMap = linkedMapOf<MetricType, JSONArray>()
        for (metric in metrics) {
            if (!metricJSONArrayMap.containsKey(metric.type)) {
                metricJSONArrayMap[metric.type] = JSONArray()
            }
            metricJSONArrayMap[metric.type]?.put(metric.toJSONObject())
        }

        val metricsObj = JSONObject()
        for (entry in metricJSONArrayMap.entries) {
            metricsObj.put(entry.key.jsonName, entry.value)
        }

        return metricsObj
    }

    @Synchronized
    override fun invalidateMetrics() {
        metrics.clear()
        // Cleared together, since saved indexes would point into the emptied list.
        indexByName.clear()
    }

    @Synchronized
    override fun log(metric: Metric) {
        when (metric.type) {
            // Same-named INCREMENT metrics collapse into a copy of the first one logged; later
            // ones only pass their value to its increment. The copy keeps a singleton metric such
            // as ApiCallMetric.Reset from counting into itself.
            MetricType.INCREMENT -> {
                val metricIndex = indexByName[metric.name]
                if (metricIndex == null) {
                    metrics.add(IntMetric(metric.name, metric.value.toInt(), metric.type))
                    indexByName[metric.name] = metrics.lastIndex
                } else {
                    metrics[metricIndex].increment(metric.value)
                }
            }
            else -> metrics.add(metric)
        }
    }

}
