/*
 * Adds helpers to RecordingState: a permission check and a conversion to the public Status that
 * SdkController reports.
 */
package com.cyvazo

import com.cyvazo.android.configuration.model.RecordingState
import com.cyvazo.android.core.api.enumeration.Status

fun RecordingState.isAllowed(): Boolean {
    return this is RecordingState.Allowed
}

fun RecordingState.toStatus(): Status {
    return when (this) {
        RecordingState.Allowed -> Status.Recording
        is RecordingState.NotAllowed -> {
            // Used as an expression without an else branch, so every cause must be mapped; e.g.
            // MISSING_CODEC reports INTERNAL_ERROR and DISABLED_EXTERNALLY reports
            // PROJECT_LIMIT_REACHED.
            when (cause) {
                RecordingState.NotAllowed.Cause.NOT_ENOUGH_STORAGE_SPACE -> {
                    Status.NotRecording(Status.NotRecording.Cause.STORAGE_LIMIT_REACHED)
                }
                RecordingState.NotAllowed.Cause.MISSING_CODEC -> {
                    Status.NotRecording(Status.NotRecording.Cause.INTERNAL_ERROR)
                }
                RecordingState.NotAllowed.Cause.DISABLED_EXTERNALLY -> {
                    Status.NotRecording(Status.NotRecording.Cause.PROJECT_LIMIT_REACHED)
                }
            }
        }
    }
}
