/*
 * Carries one session job's identifiers and settings and round-trips them through an org.json
 * JSONObject; toJson writes each field under an upper-case key and fromJson reads those same keys
 * back, so the two key sets must stay in step.
 */
package com.cyvazo

import org.json.JSONObject

data class SessionJobData(
        val sessionId: String,
        val mobileData: Boolean,
        val visitorId: String,
        val writerHost: String,
        val group: String,
        val projectKey: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
                .put("SESSION_ID", sessionId)
                .put("VISITOR_ID", visitorId)
                .put("MOBILE_DATA", mobileData)
                .put("WRITER_HOST", writerHost)
                .put("GROUP", group)
                .put("PROJECT_KEY", projectKey)
    }

    companion object {
        /**
         * Throws JSONException when any key is absent or its value cannot be coerced to the
         * expected type, since getString and getBoolean have no default.
         */
        fun fromJson(jsonObject: JSONObject): SessionJobData {
            val sessionId: String = jsonObject.getString("SESSION_ID")
            val mobileData: Boolean = jsonObject.getBoolean("MOBILE_DATA")
            val visitorId: String = jsonObject.getString("VISITOR_ID")
            val writerHost: String = jsonObject.getString("WRITER_HOST")
            val group: String = jsonObject.getString("GROUP")
            val projectKey: String = jsonObject.getString("PROJECT_KEY")

            return SessionJobData(
                    sessionId,
                    mobileData,
                    visitorId,
                    writerHost,
                    group,
                    projectKey
            )
        }
    }
}
