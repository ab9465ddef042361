package com.cyvazo

/**
 * Reordering these constants changes their ordinal values.
 */
enum class SessionEndReason {

    /**
     * Application crashed
     */
    CRASH,

    /**
     * Application was closed
     */
    APP_CLOSED,

    /**
     * Recording was stopped
     */
    RECORDING_STOPPED,

    /**
     * Session was reset
     */
    SESSION_RESET,

    /**
     * Device time changed
     */
    TIME_CHANGED
}
