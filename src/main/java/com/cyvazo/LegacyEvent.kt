package com.cyvazo

import org.json.JSONObject

/**
 * An interaction with a view (a click, a focus change) as the record keeps it.
 */
internal class LegacyEvent(
    val viewFrame: Bounds,
    val viewId: String?,
    val activityName: String,
    val viewName: String?,
    val type: String,
    val time: Long,
    _base: EventBase
) : EventBase(_base) {

    fun toJson(): JSONObject = putBaseFields(
        JSONObject()
            .put("type", type)
            .put("viewFrame", viewFrame.toJSONObject())
            .put("viewId", viewId)
            .put("viewName", viewName)
            .put("activityName", activityName)
    )
}

/**
 * Repeated taps on one spot in a short time.
 */
internal class RageTapEvent(
    val activityName: String,
    _base: EventBase
) : EventBase(_base) {

    fun toJson(): JSONObject = putBaseFields(JSONObject().put("activityName", activityName))
}
