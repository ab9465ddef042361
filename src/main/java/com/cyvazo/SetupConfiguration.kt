package com.cyvazo

import org.json.JSONObject

/**
 * Where a session's records are uploaded: the writer host and the store group the server gave when
 * the session was recorded. Kept per session (SessionConfigurationStorage).
 */
data class SetupConfiguration(val writerHost: String, val storeGroup: String) {
    fun toJson(): JSONObject = JSONObject().put("writerHost", writerHost).put("storeGroup", storeGroup)

    companion object {
        fun fromJson(json: JSONObject) = SetupConfiguration(json.getString("writerHost"), json.getString("storeGroup"))
    }
}
