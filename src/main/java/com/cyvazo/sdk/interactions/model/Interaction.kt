/*
 * Interaction kinds form a sealed tree, each stamped in milliseconds as Interactions creates them.
 * Only the leaf classes can be listed in allowedInteractions, because matching there is by exact
 * class; Touch and Gesture merely group them. Focus alone carries extra data: whether its target
 * is an EditText, and the target's id.
 */
package com.cyvazo.sdk.interactions.model

/**
 * What a user does on a screen, by kind. Interactions.allowedInteractions names the kinds that are
 * recorded.
 */
sealed class Interaction(val timestamp: Long) {

    sealed class Touch(timestamp: Long) : Interaction(timestamp) {
        class Pointer(timestamp: Long) : Touch(timestamp)

        sealed class Gesture(timestamp: Long) : Touch(timestamp) {
            class Tap(timestamp: Long) : Gesture(timestamp)
            class DoubleTap(timestamp: Long) : Gesture(timestamp)
            class LongPress(timestamp: Long) : Gesture(timestamp)
            class Swipe(timestamp: Long) : Gesture(timestamp)
            class Pinch(timestamp: Long) : Gesture(timestamp)
            class Rotation(timestamp: Long) : Gesture(timestamp)
            class RageTap(timestamp: Long) : Gesture(timestamp)
        }
    }

    class Keyboard(timestamp: Long) : Interaction(timestamp)

    class Focus(timestamp: Long, val targetType: TargetType, val targetElementId: String?) : Interaction(timestamp) {
        enum class TargetType {
            EDIT_TEXT,
            OTHER
        }
    }

    class PhoneButton(timestamp: Long) : Interaction(timestamp)
}
