/*
 * Turns SDK interaction models into record events, with view details taken from a LegacyData.
 * Taps, focus changes on edit texts and the other gestures go through toLegacyEvent, which copies
 * the view's id, name, activity and frame and puts the interaction's timestamp into the EventBase.
 * Rage taps become a RageTapEvent that carries only the activity name.
 */
package com.cyvazo

import android.graphics.Rect
import com.cyvazo.sdk.interactions.model.Interaction
import com.cyvazo.sdk.interactions.model.LegacyData

internal fun Interaction.Touch.Gesture.RageTap.toRageTapEvent(legacyData: LegacyData): RageTapEvent {

    return RageTapEvent(
        activityName = legacyData.activityName,
        _base = EventBase(timestamp = timestamp)
    )
}

internal fun Interaction.Focus.toFocusEvent(legacyData: LegacyData): LegacyEvent? {

    // Focus on any other target kind gives null, which toRecordEvent passes on as no event.
    if (targetType != Interaction.Focus.TargetType.EDIT_TEXT) {
        return null
    }

    // A null target element is taken to mean that focus left the field.
    val eventType = if (targetElementId == null) {
        "focus_exit"
    } else {
        "focus_start"
    }

    return legacyData.toLegacyEvent(timestamp, eventType)
}

internal fun Interaction.Touch.Gesture.Tap.toTapEvent(legacyData: LegacyData): LegacyEvent {

    return legacyData.toLegacyEvent(timestamp, "click")
}

/**
 * The record's event for an interaction: taps as clicks, rage taps, focus on an edit text, and the
 * other gestures as touches named by their kind; null for the kinds the record does not keep.
 */
internal fun Interaction.toRecordEvent(legacyData: LegacyData): EventBase? = when (this) {
    is Interaction.Touch.Gesture.Tap -> toTapEvent(legacyData)
    is Interaction.Touch.Gesture.RageTap -> toRageTapEvent(legacyData)
    is Interaction.Focus -> toFocusEvent(legacyData)
    is Interaction.Touch.Gesture.DoubleTap -> legacyData.toLegacyEvent(timestamp, "double_tap")
    is Interaction.Touch.Gesture.LongPress -> legacyData.toLegacyEvent(timestamp, "long_press")
    is Interaction.Touch.Gesture.Swipe -> legacyData.toLegacyEvent(timestamp, "swipe")
    else -> null
}

/**
 * Keeps the rect's origin and turns its edges into a size: Rect(10, 20, 110, 70) gives Bounds(10,
 * 20, 100, 50).
 */
private fun Rect.toFrame() = Bounds(
    left,
    top,
    width(),
    height()
)

/**
 * The event's own time field is set to -1L, and the interaction time is kept only in the EventBase
 * timestamp.
 */
private fun LegacyData.toLegacyEvent(
    time: Long,
    type: String
) = LegacyEvent(
    viewFrame = viewFrame.toFrame(),
    viewId = viewId,
    activityName = activityName,
    viewName = viewName,
    type = type,
    time = -1L,
    _base = EventBase(timestamp = time)
)
