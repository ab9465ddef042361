/*
 * Abstracts raw file reads and writes so that callers can swap encryption in or out.
 */
package com.cyvazo.sdk.common.storage.filemanager

import java.io.File

internal interface IFileManager {

    fun readBytes(file: File): ByteArray

    fun writeBytes(file: File, bytes: ByteArray)
}
