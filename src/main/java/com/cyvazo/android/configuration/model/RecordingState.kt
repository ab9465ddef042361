package com.cyvazo.android.configuration.model

/**
 * Whether a session may be recorded, and if not, why.
 */
sealed interface RecordingState {
    object Allowed : RecordingState

    data class NotAllowed(val cause: Cause) : RecordingState {
        enum class Cause {
            NOT_ENOUGH_STORAGE_SPACE,
            MISSING_CODEC,
            DISABLED_EXTERNALLY
        }
    }
}
