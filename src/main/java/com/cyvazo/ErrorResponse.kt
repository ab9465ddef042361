/*
 * An error reply parsed from a JSON object.
 */
package com.cyvazo

import org.json.JSONObject

internal data class ErrorResponse(
    val ok: Boolean,
    val error: String,
    val message: String
) {
    companion object {
        /**
         * A missing "ok" gives false, but getString throws JSONException if "error" or "message"
         * is absent.
         */
        fun parse(jsonObject: JSONObject): ErrorResponse {
            return ErrorResponse(
                ok = jsonObject.optBoolean("ok", false),
                error = jsonObject.getString("error"),
                message = jsonObject.getString("message")
            )
        }
    }
}
