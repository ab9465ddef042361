/*
 * Holds the fields every record event shares and writes or reads them under the JSON keys id, time
 * and props; a subclass wraps a parsed base through the copy constructor and adds its own keys
 * with putBaseFields.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.utils.TypedMap
import org.json.JSONObject

/**
 * What every event of a record has: an id, the time it happened and its properties.
 */
open class EventBase(
    val id: String = IdGenerator.generateId(),
    val timestamp: Long = System.currentTimeMillis(),
    props: Properties? = null
) {
    var properties: Properties? = props

    /**
     * The properties object is shared, not copied.
     */
    constructor(eventBase: EventBase) : this(eventBase.id, eventBase.timestamp, eventBase.properties)

    /**
     * Missing properties are written as an empty object, so props is always present.
     */
    internal fun putBaseFields(json: JSONObject): JSONObject = json
        .put("id", id)
        .put("time", timestamp)
        .put("props", properties?.map?.toJSONObject() ?: JSONObject())

    companion object EventParser {
        // id and time are required: a missing one makes getString or getLong throw JSONException.
        internal fun fromJson(jsonObject: JSONObject) = EventBase(
            jsonObject.getString("id"),
            jsonObject.getLong("time"),
            Properties(TypedMap.fromJSONObject(jsonObject.optJSONObject("props")), Properties.Scope.INTERNAL_EVENT)
        )
    }
}
