/*
 * Builds an Experiment from a JSONObject, map or JSON string, filling in defaults for absent
 * fields.
 */
package com.library.misano.analytics

import org.json.JSONException
import org.json.JSONObject

object ExperimentIdMapper {
    @Throws(DecodingFailed::class, JSONException::class)
    fun map(json: Any): Experiment {
        // Any other input type throws DecodingFailed, and a malformed JSON string throws
        // JSONException.
        val jsonObject = when (json) {
            is JSONObject -> json
            is Map<*, *> -> JSONObject(json as Map<String, Any>)
            is String -> JSONObject(json)
            else -> throw DecodingFailed()
        }
        
        val experimentId = jsonObject.optString("exp_id", "")
        val variant = jsonObject.optString("variant", "")
        // A missing or empty exp_id both give "no_exp", while a missing variant stays an empty
        // string.
        val id = experimentId.ifEmpty { "no_exp" }
        
        return Experiment(id, variant)
    }
    
    class DecodingFailed : Exception()
}
