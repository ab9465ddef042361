/*
 * Implements IStorage on top of a permanent cache keyed by each file's absolute path. Every cache
 * exception becomes a false or null result plus a debug log entry. The text methods are built on
 * the byte methods: readText decodes the bytes as UTF-8, and writeText encodes the text and
 * delegates to writeBytes.
 */
package com.cyvazo.sdk.common.storage

import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.storage.cache.IPermanentCache
import java.io.File

internal class Storage(
    private val permanentCache: IPermanentCache
) : IStorage {

    companion object {
        private const val TAG = "Storage"
    }

    // 32768L is the log aspect flag passed to the logger
    override fun writeBytes(file: File, bytes: ByteArray): Boolean {
        try {
            permanentCache.writeBytes(file.absolutePath, bytes)
        } catch (e: java.lang.Exception) {
            Logger.privateD(32768L, TAG, {
                "writeBytes(): file = ${file.name}, bytes = ${bytes.size} - failed with Exception: ${e.message}"
            })
            return false
        }

        Logger.privateD(32768L, TAG, {
            "writeBytes(): file = ${file.name}, bytes = ${bytes.size}"
        })
        return true
    }

    override fun writeText(file: File, text: String, append: Boolean): Boolean {
        val bytes = if (append) {
            // Appending reads the whole file, concatenates the new text and rewrites the file. If
            // the current content cannot be read, nothing is written and false is returned.
            val currentText = readText(file)
            if (currentText != null) {
                "$currentText$text".toByteArray()
            } else {
                return false
            }
        } else {
            // toByteArray encodes as UTF-8 by default, matching the decoding in readText.
            text.toByteArray()
        }
        return writeBytes(file, bytes)
    }

    override fun readText(file: File): String? {
        return readBytes(file)?.toString(Charsets.UTF_8)
    }

    override fun readBytes(file: File): ByteArray? {
        return try {
            permanentCache.readBytes(file.absolutePath).also {
                Logger.privateD(32768L, TAG, { "readBytes(): file = ${file.name}" })
            }
        } catch (e: Exception) {
            Logger.privateD(32768L, TAG, { "readBytes(): file = ${file.name} - failed with Exception: ${e.message}" })
            null
        }
    }
}
