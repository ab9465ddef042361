/*
 * Wraps an orientation as a timed event that serializes to JSON, with the orientation stored as
 * its enum ordinal alongside the base event fields.
 */
package com.cyvazo

import org.json.JSONObject

class OrientationEvent(
    val orientation: Orientation,
    eventBase: EventBase = EventBase()) : EventBase(eventBase), TimedValue<Int, OrientationEvent> {
    companion object EventParser {
        internal fun fromJSON(jsonObject: JSONObject) = OrientationEvent(
            Orientation.values()[jsonObject.getInt("orientation")],
            EventBase.fromJson(jsonObject))
    }

    constructor(orientation: Orientation, time: Long) : this(orientation, EventBase(timestamp = time))

    override fun withTime(newTime: Long) = OrientationEvent(orientation, newTime)

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
            .put("orientation", orientation.ordinal)
        // adds the common event base fields to the object
        return putBaseFields(json)
    }

    /**
     * Two events with the same orientation but different times have equal values, so addDistinct
     * skips the second.
     */
    override fun value() = orientation.ordinal

    override fun toString(): String = toJSONObject().toString()
}
