package com.cyvazo.android.restApi.model.check

import org.json.JSONObject

/**
 * The server's recording configuration for a project: whether it records, where records go
 * (writer host, store group), the session and visitor URL patterns and the recording limits.
 * A value the server leaves out is null.
 */
internal data class CheckRecordingConfigResponse(
    val recordingAllowed: Boolean?,
    val writerHost: String?,
    val storeGroup: String?,
    val sessionUrlPattern: String?,
    val visitorUrlPattern: String?,
    val mobileData: Boolean?,
    val sensitive: Boolean?,
    val analytics: Boolean?,
    val recordNetwork: Boolean?,
    val maxRecordDuration: Int?,
    val maxSessionDuration: Int?,
    val sessionTimeout: Long?,
    val frameRate: Int?,
    val bitRate: Int?,
    val maxVideoHeight: Int?,
    val renderingMode: String?
) {
    companion object {
        fun fromJson(json: JSONObject): CheckRecordingConfigResponse {
            fun str(name: String) = if (json.isNull(name)) null else json.optString(name)
            fun bool(name: String) = if (json.isNull(name)) null else json.optBoolean(name)
            fun int(name: String) = if (json.isNull(name)) null else json.optInt(name)
            fun long(name: String) = if (json.isNull(name)) null else json.optLong(name)
            return CheckRecordingConfigResponse(
                bool("recordingAllowed"), str("writerHost"), str("storeGroup"),
                str("sessionUrlPattern"), str("visitorUrlPattern"), bool("mobileData"),
                bool("sensitive"), bool("analytics"), bool("recordNetwork"),
                int("maxRecordDuration"), int("maxSessionDuration"), long("sessionTimeout"),
                int("frameRate"), int("bitRate"), int("maxVideoHeight"), str("renderingMode")
            )
        }
    }
}
