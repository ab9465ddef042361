package com.cyvazo

import org.json.JSONObject

/**
 * An event that happened on a screen, named by its type (a crash, for one).
 */
class ViewEvent(val type: String, val viewName: String?, eventBase: EventBase = EventBase()) : EventBase(eventBase) {

    fun toJson(): JSONObject = putBaseFields(JSONObject().put("type", type).put("viewName", viewName))

    companion object {
        fun fromJson(jsonObject: JSONObject) = ViewEvent(
            jsonObject.getString("type"),
            if (jsonObject.isNull("viewName")) null else jsonObject.optString("viewName"),
            EventBase.fromJson(jsonObject)
        )
    }
}
