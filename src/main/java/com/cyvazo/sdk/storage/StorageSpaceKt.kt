/*
 * Storage helpers that find the total capacity of the filesystem holding a path and the least
 * recently modified subdirectory of a folder.
 */
package com.cyvazo.sdk.storage

import android.os.StatFs
import java.io.File

internal fun getTotalSpace(file: File) =
    file
        .apply { if (file.exists().not()) file.mkdirs() } // StatFs needs an existing path
        .run { StatFs(path) }
        .run { blockCountCompat(this) * blockSizeCompat(this) }
        .toLong()

internal fun findOldestSubdirectory(dir: File): File? {
    var oldestSubdirectory: File? = null
    // Starting at the maximum lets any real timestamp replace it; the strict comparison keeps the
    // first listed directory on ties, and plain files are skipped.
    var oldestTimestamp: Long = Long.MAX_VALUE

    val subdirectories = dir.listFiles()

    if (subdirectories.isNullOrEmpty()) {
        return null
    }

    for (subdirectory in subdirectories) {
        if (subdirectory.isDirectory) {
            val timestamp = subdirectory.lastModified()
            if (timestamp < oldestTimestamp) {
                oldestSubdirectory = subdirectory
                oldestTimestamp = timestamp
            }
        }
    }

    // Null when the folder has no entries, cannot be listed, or holds only files.
    return oldestSubdirectory
}
