/*
 * Models whether recording runs: the single Recording object, or NotRecording carrying a Cause
 * that says why it does not.
 */
package com.cyvazo.android.core.api.enumeration

interface Status {

    /**
     * True only for the Recording object; every NotRecording value gives false.
     */
    val isRecording: Boolean get() = this is Recording

    object Recording : Status

    data class NotRecording(
        val cause: Cause
    ) : Status {

        enum class Cause {
            NOT_STARTED,
            STOPPED,
            BELOW_MIN_SDK_VERSION,
            PROJECT_LIMIT_REACHED,
            STORAGE_LIMIT_REACHED,
            INTERNAL_ERROR
        }
    }
}
