/*
 * Contract for reading and writing whole file contents as text or bytes, with writes returning
 * success.
 */
package com.cyvazo.sdk.common.storage

import java.io.File

internal interface IStorage {
    fun writeText(file: File, text: String, append: Boolean = false): Boolean
    fun writeBytes(file: File, bytes: ByteArray): Boolean
    fun readText(file: File): String?
    fun readBytes(file: File): ByteArray?
}
