/*
 * Records one network request: its timing, URL, method, outcome, status code, cache flag, bodies
 * and headers. All of these stay mutable after construction. The secondary constructor fills start
 * with the current wall-clock time instead of taking it as an argument.
 */
package com.cyvazo.android.core.api.model

import java.net.URL

data class SmartlookNetworkRequest internal constructor(
    var start: Long,
    var duration: Long,
    var url: URL,
    var method: String,
    var protocol: String?,
    var initiator: String?,
    var status: Status,
    var statusCode: Int,
    var cached: Boolean,
    var requestBody: String?,
    var responseBody: String?,
    var requestHeaders: Map<String, List<String>>?,
    var responseHeaders: Map<String, List<String>>?
) {

    /**
     * Unlike the primary constructor, this one needs a non-null initiator, and both header maps
     * default to null. A request built at time T with duration 250 gets start T and duration 250.
     */
    internal constructor(
        duration: Long,
        url: URL,
        method: String,
        protocol: String?,
        initiator: String,
        status: Status,
        statusCode: Int,
        cached: Boolean,
        requestBody: String?,
        responseBody: String?,
        requestHeaders: Map<String, List<String>>? = null,
        responseHeaders: Map<String, List<String>>? = null
    ) : this(
        System.currentTimeMillis(), duration, url, method, protocol, initiator, status, statusCode, cached,
        requestBody, responseBody, requestHeaders, responseHeaders
    )

    /**
     * code gives the lowercase text for each outcome; for example, TIMEOUT maps to "timeout".
     */
    enum class Status(val code: String) {
        OK("ok"),
        ERROR("error"),
        ABORT("abort"),
        TIMEOUT("timeout")
    }
}
