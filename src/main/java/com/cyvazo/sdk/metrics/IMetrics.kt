/*
 * Declares logging Metric values, clearing them, and producing JSON output that may be null.
 */
package com.cyvazo.sdk.metrics

import com.cyvazo.sdk.metrics.model.base.Metric

import org.json.JSONObject

interface IMetrics {
    fun invalidateMetrics()
    fun log(metric: Metric)
    fun formatJSONObject(): JSONObject?
    fun dumpMetrics(): JSONObject?
}
