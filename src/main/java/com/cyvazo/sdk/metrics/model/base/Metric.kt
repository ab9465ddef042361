/*
 * A metric serialises to a name/value JSON object; IntMetric keeps an Int that only increment
 * changes.
 */
package com.cyvazo.sdk.metrics.model.base

import com.cyvazo.sdk.metrics.annotation.MetricType
import org.json.JSONObject

/**
 * A named measurement of the SDK's use.
 */
abstract class Metric(val name: String, val type: MetricType) {
    abstract val value: Number
    abstract fun increment(by: Number)
    fun toJSONObject(): JSONObject = JSONObject().put("name", name).put("value", value)
}

open class IntMetric(name: String, value: Int, type: MetricType) : Metric(name, type) {
    final override var value: Int = value
        private set

    override fun increment(by: Number) {
        // Truncates by: increment(2.9) adds 2, and a sum past Int.MAX_VALUE wraps to negative.
        value += by.toInt()
    }
}
