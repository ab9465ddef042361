/*
 * Holds the identifiers of one recording session and converts them to and from a JSON object using
 * the same four upper-case keys.
 */
package com.cyvazo

import org.json.JSONObject

class SessionInfo(
    val sessionId: String,
    val recordIndex: Int,
    val visitorId: String,
    val projectKey: String
) {

    companion object SessionInfoParser {

        /**
         * Every field uses a throwing getter, so a missing key or an unconvertible value raises
         * JSONException instead of yielding a default.
         */
        fun parse(jsonObject: JSONObject): SessionInfo {
            val sessionId = jsonObject.getString("SESSION_ID")
            val recordIndex = jsonObject.getInt("RECORD_INDEX")
            val visitorId = jsonObject.getString("VISITOR_ID")
            val projectKey = jsonObject.getString("PROJECT_KEY")
            return SessionInfo(sessionId, recordIndex, visitorId, projectKey)
        }
    }

    fun toJson(): JSONObject {
        return JSONObject()
            .put("SESSION_ID", sessionId)
            .put("RECORD_INDEX", recordIndex)
            .put("VISITOR_ID", visitorId)
            .put("PROJECT_KEY", projectKey)
    }
}
