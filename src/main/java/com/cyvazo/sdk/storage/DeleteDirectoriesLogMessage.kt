/*
 * Formats a log line naming a file and whether deleting it succeeded, building the text only when
 * invoked.
 */
package com.cyvazo.sdk.storage

import java.io.File

internal class DeleteDirectoriesLogMessage(private val file: File, private val success: Boolean) : () -> String {
    override fun invoke() = buildString {
        append("deleteOldDirectories(): file = ")
        append(file)
        append(", success = ")
        append(success)
    }
}
