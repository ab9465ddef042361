/*
 * Carries one record's upload parameters and round-trips them through JSON with upper-case keys,
 * so they can be stored and read back later as one unit.
 */
package com.cyvazo

import org.json.JSONObject

/**
 * What the upload of one record needs: the record, its visitor and project, and where it goes.
 */
data class RecordJobData(
    val sessionId: String,
    val recordIndex: Int,
    val mobileData: Boolean,
    val visitorId: String,
    val writerHost: String,
    val group: String,
    val projectKey: String
) {
    /**
     * These keys must equal the ones fromJson reads; renaming one makes data already written
     * unreadable.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("SESSION_ID", sessionId)
        .put("RECORD_INDEX", recordIndex)
        .put("MOBILE_DATA", mobileData)
        .put("VISITOR_ID", visitorId)
        .put("WRITER_HOST", writerHost)
        .put("GROUP", group)
        .put("PROJECT_KEY", projectKey)

    companion object {
        // Every key is required: a missing or wrongly typed value, such as RECORD_INDEX given as
        // "two", makes its getter throw JSONException.
        fun fromJson(json: JSONObject) = RecordJobData(
            json.getString("SESSION_ID"),
            json.getInt("RECORD_INDEX"),
            json.getBoolean("MOBILE_DATA"),
            json.getString("VISITOR_ID"),
            json.getString("WRITER_HOST"),
            json.getString("GROUP"),
            json.getString("PROJECT_KEY")
        )
    }
}
