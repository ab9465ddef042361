/*
 * Represents one captured network request as an event that can be built from an intercepted
 * request, restored from JSON with fromJson, and written back with toJson. toJson uses the same
 * keys fromJson reads, and putBaseFields adds the shared event fields. The secondary constructor
 * delegates to the primary one, so the init block runs on every construction path and caps both
 * bodies. Headers are kept as a name-to-values map: parseHeaders reads them from a JSON object of
 * string arrays, and headersToJson writes them back the same way.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest
import com.cyvazo.sdk.common.utils.extensions.optBooleanNull
import com.cyvazo.sdk.common.utils.extensions.optStringNull
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

internal class NetworkRequestEvent(
    private var duration: Long,
    private val url: URL,
    private val method: String,
    private val protocol: String?,
    private val initiator: String,
    private val status: String,
    private val statusCode: Int,
    private val cached: Boolean,
    private var requestBody: String?,
    private var responseBody: String?,
    private val requestHeaders: Map<String, List<String>>?,
    private val responseHeaders: Map<String, List<String>>?,
    private var requestBodyTruncated: Boolean?,
    private var responseBodyTruncated: Boolean?,
    eventBase: EventBase
) : EventBase(eventBase) {

    companion object {

        /**
         * Required fields are read with get* calls, which throw JSONException when a key is
         * missing or has the wrong type, and an unparsable "url" makes the URL constructor throw.
         * Optional fields come back as null, and the shared base fields are parsed from the same
         * object.
         */
        fun fromJson(jsonObject: JSONObject): NetworkRequestEvent {
            return NetworkRequestEvent(
                jsonObject.getLong("duration"),
                URL(jsonObject.getString("url")),
                jsonObject.getString("method"),
                jsonObject.optStringNull("protocol"),
                jsonObject.getString("initiator"),
                jsonObject.getString("status"),
                jsonObject.getInt("statusCode"),
                jsonObject.getBoolean("cached"),
                jsonObject.optStringNull("requestBody"),
                jsonObject.optStringNull("responseBody"),
                jsonObject.optJSONObject("requestHeaders").parseHeaders(),
                jsonObject.optJSONObject("responseHeaders").parseHeaders(),
                jsonObject.optBooleanNull("requestBodyTruncated"),
                jsonObject.optBooleanNull("responseBodyTruncated"),
                EventBase.EventParser.fromJson(jsonObject)
            )
        }

        /**
         * A null receiver gives null rather than an empty map. Every key must hold an array, or
         * getJSONArray throws. For example, {"Accept":["a","b"]} becomes Accept -> [a, b].
         */
        private fun JSONObject?.parseHeaders(): Map<String, List<String>>? {
            return this?.run {
                buildMap {
                    for (key in keys()) {
                        put(key, getJSONArray(key).let { jsonArray ->
                            (0 until jsonArray.length()).map { i ->
                                jsonArray.getString(i)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * A missing initiator becomes "undefined", and status stores the status object's code. Both
     * truncation flags start as null, so only the init block can set them. The event timestamp is
     * the request's start time, not the time it ended.
     */
    constructor(
        smartlookInterceptedRequest: SmartlookNetworkRequest,
        props: Properties?
    ) : this(
        duration = smartlookInterceptedRequest.duration,
        url = smartlookInterceptedRequest.url,
        method = smartlookInterceptedRequest.method,
        protocol = smartlookInterceptedRequest.protocol,
        initiator = smartlookInterceptedRequest.initiator ?: "undefined",
        status = smartlookInterceptedRequest.status.code,
        statusCode = smartlookInterceptedRequest.statusCode,
        cached = smartlookInterceptedRequest.cached,
        requestBody = smartlookInterceptedRequest.requestBody,
        responseBody = smartlookInterceptedRequest.responseBody,
        requestHeaders = smartlookInterceptedRequest.requestHeaders,
        responseHeaders = smartlookInterceptedRequest.responseHeaders,
        requestBodyTruncated = null,
        responseBodyTruncated = null,
        eventBase = EventBase(
            timestamp = smartlookInterceptedRequest.start,
            props = props
        )
    )

    /**
     * Value lists that are empty are dropped, and an object left with no keys becomes null. For
     * example, {A=[], B=[x]} gives {"B":["x"]}, while {A=[]} gives null, just as a null map does.
     */
    private fun headersToJson(headers: Map<String, List<String>>?): JSONObject? {
        return headers?.let { dataSet ->
            JSONObject().also { headersJson ->
                dataSet.forEach { (key, values) ->
                    if (values.isNotEmpty()) {
                        headersJson.put(key, JSONArray().also { array ->
                            values.forEach { value -> array.put(value) }
                        })
                    }
                }
            }.takeUnless { headersJson ->
                headersJson.length() == 0
            }
        }
    }

    /**
     * With org.json, putting a null value removes the key, so a null protocol, body, header map or
     * truncation flag is left out of the output. fromJson then reads each of those back as null.
     */
    fun toJson(): JSONObject {
        return putBaseFields(
            JSONObject()
                .put("duration", duration)
                .put("url", url.toString())
                .put("method", method)
                .put("protocol", protocol)
                .put("initiator", initiator)
                .put("status", status)
                .put("statusCode", statusCode)
                .put("cached", cached)
                .put("requestBody", requestBody)
                .put("responseBody", responseBody)
                .put("requestHeaders", headersToJson(requestHeaders))
                .put("responseHeaders", headersToJson(responseHeaders))
                .put("requestBodyTruncated", requestBodyTruncated)
                .put("responseBodyTruncated", responseBodyTruncated)
        )
    }

    // Bodies longer than 10 000 characters are cut and flagged as truncated.
    init {
        requestBody?.let {
            if (it.length > 10_000) {
                // For example, a 12 000-character body keeps its first 10 000 characters and its
                // flag becomes true. A body of exactly 10 000 characters is kept whole with its
                // flag unchanged. An event restored from JSON already has a short body, so the
                // flag it was saved with is kept.
                requestBody = it.take(10_000)
                requestBodyTruncated = true
            }
        }
        responseBody?.let {
            if (it.length > 10_000) {
                responseBody = it.take(10_000)
                responseBodyTruncated = true
            }
        }
    }
}
