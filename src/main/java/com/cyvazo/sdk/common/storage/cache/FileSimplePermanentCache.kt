/*
 * Binds the keyed file cache to one file: both methods pass that file's absolute path, taken once
 * at construction, as the key, so reads and writes always share that file.
 */
package com.cyvazo.sdk.common.storage.cache

import com.cyvazo.sdk.common.storage.filemanager.IFileManager
import java.io.File

internal class FileSimplePermanentCache(file: File, fileManager: IFileManager) : FilePermanentCache(fileManager), ISimplePermanentCache {

    private val path = file.absolutePath

    override fun readBytes(): ByteArray? {
        return readBytes(path)
    }

    override fun writeBytes(bytes: ByteArray) {
        writeBytes(path, bytes)
    }
}
