/*
 * Stores byte arrays in files whose path is the cache key, leaving the actual reading and writing
 * to the given IFileManager, which decides on encryption. Errors are logged and swallowed: a
 * failed read returns null and a failed write does nothing.
 */
package com.cyvazo.sdk.common.storage.cache

import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.storage.toFile
import com.cyvazo.sdk.common.storage.extensions.createNewFileOnPath
import com.cyvazo.sdk.common.storage.filemanager.IFileManager

internal open class FilePermanentCache(
    private val fileManager: IFileManager
) : IPermanentCache {

    companion object {
        private const val TAG = "FilePermanentCache"
    }

    override fun readBytes(key: String): ByteArray? {
        val bytesFile = key.toFile()
        // A missing file means nothing is cached, and the file manager is not called.
        if (!bytesFile.exists()) return null

        return try {
            fileManager.readBytes(bytesFile)
        } catch (exception: Exception) {
            Logger.w(32768L, TAG) { "loadBytes(): Failed to load bytes from a file due to ${exception.message}!" }
            null
        }
    }

    override fun writeBytes(key: String, bytes: ByteArray) {
        val bytesFile = key.toFile()

        try {
            // Creates any missing parent directories first, so the write has a file to go to.
            bytesFile.createNewFileOnPath()
            fileManager.writeBytes(bytesFile, bytes)
        } catch (exception: Exception) {
            Logger.w(32768L, TAG) { "saveBytes(): Failed to save bytes due to ${exception.message}!" }
        }
    }
}
