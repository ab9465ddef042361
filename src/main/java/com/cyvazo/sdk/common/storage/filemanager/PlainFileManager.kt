/*
 * Reads and writes file bytes as they are, with no encryption; the factory falls back to it when
 * no key is available.
 */
package com.cyvazo.sdk.common.storage.filemanager

import java.io.File

internal class PlainFileManager : IFileManager {

    override fun readBytes(file: File): ByteArray {
        return file.readBytes()
    }

    override fun writeBytes(file: File, bytes: ByteArray) {
        file.writeBytes(bytes)
    }
}
