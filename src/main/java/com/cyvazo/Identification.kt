/*
 * Turns a visitor's identification into the JSON stored per visitor and back, under the keys
 * userId and properties.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.utils.TypedMap
import org.json.JSONObject

/**
 * A visitor's identification as stored: the user's identifier and properties.
 */
internal class Identification(val userId: String?, val properties: Properties?) {
    /**
     * org.json drops a key put with null, so a null userId leaves userId out; fromJson's isNull
     * check reads an absent key as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("userId", userId)
        .put("properties", properties?.map?.toJSONObject() ?: JSONObject())

    companion object {
        // Properties read back always get the INTERNAL_USER scope.
        fun fromJson(json: JSONObject) = Identification(
            if (json.isNull("userId")) null else json.optString("userId"),
            Properties(TypedMap.fromJSONObject(json.optJSONObject("properties")), Properties.Scope.INTERNAL_USER)
        )
    }
}
