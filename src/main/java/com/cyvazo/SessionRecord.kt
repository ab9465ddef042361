package com.cyvazo

import com.cyvazo.android.analytic.automatic.model.NavigationEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * One record of a session: a stretch of the recording with its events, written to the record's
 * record.txt when it is finished and uploaded with its rendered data (video or wireframe).
 */
internal class SessionRecord(
    val sessionId: String,
    val recordIndex: Int,
    val visitorId: String,
    val startTimestamp: Long,
    val rendererModes: List<RendererMode>,
    var orientation: Orientation,
    var appWidth: Int,
    var appHeight: Int,
    val id: String = IdGenerator.generateId()
) {
    var endTimestamp: Long = startTimestamp

    /** Size of the captured frames; the screen's size until a frame is captured. */
    var width: Int = appWidth
    var height: Int = appHeight

    val viewport: Size
        get() = Size(appWidth, appHeight)

    val touchEvents = mutableListOf<EventBase>()
    val selectorEvents = mutableListOf<EventBase>()
    val navigationEvents = mutableListOf<NavigationEvent>()
    val keyboardEvents = mutableListOf<EventBase>()
    val focusEvents = mutableListOf<EventBase>()
    val clickEvents = mutableListOf<EventBase>()
    val rageClickEvents = mutableListOf<EventBase>()
    val customEvents = mutableListOf<TimedEvent>()
    val networkEvents = mutableListOf<NetworkRequestEvent>()
    val orientationEvents = mutableListOf<OrientationEvent>()
    val viewEvents = mutableListOf<ViewEvent>()

    fun updateSize(size: Size) {
        width = size.width
        height = size.height
    }

    /**
     * The orientation at [timestamp]: the last orientation change before it, else the record's.
     */
    fun orientationAt(timestamp: Long): Orientation =
        orientationEvents.lastOrNull { it.timestamp <= timestamp }?.orientation ?: orientation

    @Synchronized
    fun addEvent(event: EventBase) {
        when (event) {
            is NavigationEvent -> navigationEvents += event
            is TimedEvent -> customEvents += event
            is NetworkRequestEvent -> networkEvents += event
            is OrientationEvent -> orientationEvents.addDistinct(event)
            is ViewEvent -> viewEvents += event
            else -> touchEvents += event
        }
    }

    @Synchronized
    fun toJSONObject(): JSONObject = JSONObject()
        .put("id", id)
        .put("sessionId", sessionId)
        .put("recordIndex", recordIndex)
        .put("visitorId", visitorId)
        .put("startTimestamp", startTimestamp)
        .put("endTimestamp", endTimestamp)
        .put("rendererModes", JSONArray(rendererModes.map { it.code }))
        .put("orientation", orientation.ordinal)
        .put("width", width)
        .put("height", height)
        .put("appWidth", appWidth)
        .put("appHeight", appHeight)
        .put("touchEvents", baseArray(touchEvents))
        .put("selectorEvents", baseArray(selectorEvents))
        .put("keyboardEvents", baseArray(keyboardEvents))
        .put("focusEvents", baseArray(focusEvents))
        .put("clickEvents", baseArray(clickEvents))
        .put("rageClickEvents", baseArray(rageClickEvents))
        .put("navigationEvents", JSONArray(navigationEvents.map { it.toJson() }))
        .put("customEvents", JSONArray(customEvents.map { it.toJson() }))
        .put("networkEvents", JSONArray(networkEvents.map { it.toJson() }))
        .put("orientationEvents", JSONArray(orientationEvents.map { it.toJSONObject() }))
        .put("viewEvents", JSONArray(viewEvents.map { it.toJson() }))

    private fun baseArray(events: List<EventBase>) = JSONArray(events.map { it.putBaseFields(JSONObject()) })

    companion object {
        fun fromJson(json: JSONObject): SessionRecord {
            val modes = json.getJSONArray("rendererModes").let { a -> (0 until a.length()).map { RendererMode.fromCode(a.getString(it)) } }
            return SessionRecord(
                json.getString("sessionId"),
                json.getInt("recordIndex"),
                json.getString("visitorId"),
                json.getLong("startTimestamp"),
                modes,
                Orientation.values()[json.getInt("orientation")],
                json.getInt("appWidth"),
                json.getInt("appHeight"),
                json.getString("id")
            ).apply {
                endTimestamp = json.getLong("endTimestamp")
                width = json.getInt("width")
                height = json.getInt("height")
                fun objects(name: String) = json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
                objects("touchEvents").mapTo(touchEvents) { EventBase.fromJson(it) }
                objects("selectorEvents").mapTo(selectorEvents) { EventBase.fromJson(it) }
                objects("keyboardEvents").mapTo(keyboardEvents) { EventBase.fromJson(it) }
                objects("focusEvents").mapTo(focusEvents) { EventBase.fromJson(it) }
                objects("clickEvents").mapTo(clickEvents) { EventBase.fromJson(it) }
                objects("rageClickEvents").mapTo(rageClickEvents) { EventBase.fromJson(it) }
                objects("navigationEvents").mapTo(navigationEvents) { NavigationEvent.fromJson(it) }
                objects("customEvents").mapTo(customEvents) { TimedEvent.parse(it) }
                objects("networkEvents").mapTo(networkEvents) { NetworkRequestEvent.fromJson(it) }
                objects("orientationEvents").mapTo(orientationEvents) { OrientationEvent.fromJSON(it) }
                objects("viewEvents").mapTo(viewEvents) { ViewEvent.fromJson(it) }
            }
        }
    }
}
