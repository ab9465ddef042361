/*
 * Represents one screen entry or exit as an EventBase and moves it to and from JSON. toJson writes
 * name, the state's code and duration, and putBaseFields adds the base fields. fromJson reads the
 * same keys back and rebuilds the base with EventBase.fromJson.
 */
package com.cyvazo.android.analytic.automatic.model

import com.cyvazo.EventBase
import com.cyvazo.android.core.api.model.Properties
import org.json.JSONObject

/**
 * An entry to or exit from a screen; an exit carries how long the screen was shown (-1 unknown).
 */
class NavigationEvent(
    val name: String,
    val state: State,
    val duration: Long,
    eventBase: EventBase
) : EventBase(eventBase) {

    /**
     * The code, not the enum constant's name, is what goes into JSON and what fromJson matches on.
     */
    enum class State(val code: String) {
        ENTER("enter"),
        EXIT("exit")
    }

    constructor(name: String, state: State, duration: Long, timestamp: Long, properties: Properties?) :
        this(name, state, duration, EventBase(timestamp = timestamp, props = properties))

    fun toJson(): JSONObject = putBaseFields(
        JSONObject()
            .put("name", name)
            .put("state", state.code)
            .put("duration", duration)
    )

    companion object {
        // A state string matching no code makes first throw NoSuchElementException, and a missing
        // key makes getString or getLong throw.
        fun fromJson(jsonObject: JSONObject) = NavigationEvent(
            jsonObject.getString("name"),
            State.values().first { it.code == jsonObject.getString("state") },
            jsonObject.getLong("duration"),
            EventBase.fromJson(jsonObject)
        )
    }
}
