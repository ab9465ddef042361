package com.cyvazo.sdk.metrics.annotation

/**
 * How a metric is kept: INCREMENT adds to the metric of the same name, VALUE keeps each one.
 */
enum class MetricType(val jsonName: String) {
    INCREMENT("counters"),
    VALUE("values")
}
