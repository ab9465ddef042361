/*
 * Represents a named event with a duration and an optional reason on top of EventBase fields, and
 * converts it to and from JSON. parse reads its own fields, then lets EventBase.fromJson read the
 * rest from the same object. toJson writes its own fields and passes the object to putBaseFields.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.utils.extensions.optStringNull
import org.json.JSONException
import org.json.JSONObject

class TimedEvent : EventBase {
    private var name: String
    private var duration: Long
    private var reason: String?
    private var eventBase: EventBase

    companion object TimedEventParser {
        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): TimedEvent {
            var name = jsonObject.getString("name")
            var duration = jsonObject.getLong("duration")
            var reason = jsonObject.optStringNull("reason")
            var eventBase = EventBase.fromJson(jsonObject)
            return TimedEvent(name, duration, reason, eventBase)
        }
    }

    /**
     * Defaults to a duration of -1 and an empty-string reason, not null, and builds a fresh
     * EventBase from props.
     */
    constructor(name: String, props: Properties?, duration: Long = -1L, reason: String? = "") :
            this(name, duration, reason, base = EventBase(props = props)) {
    }

    constructor(name: String, duration: Long, reason: String?, base: EventBase) : super(base) {
        this.name = name
        this.duration = duration
        this.reason = reason
        this.eventBase = base
    }

    /**
     * A null reason leaves the key out, because JSONObject.put with a null value removes the
     * mapping.
     */
    fun toJson(): JSONObject {
        var json = JSONObject()
            .put("name", name)
            .put("duration", duration)
            .put("reason", reason)
        return super.putBaseFields(json)
    }
}
