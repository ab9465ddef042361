/*
 * File manager that encrypts every write and decrypts every read with one secret key fixed at
 * construction, so its reads expect content produced by its own writes.
 */
package com.cyvazo.sdk.common.storage.filemanager

import com.cyvazo.sdk.common.storage.extensions.readEncrypted
import com.cyvazo.sdk.common.storage.extensions.writeEncrypted
import java.io.File
import javax.crypto.SecretKey

internal class EncryptedFileManager(
    private val secretKey: SecretKey
) : IFileManager {

    override fun readBytes(file: File): ByteArray {
        return file.readEncrypted(secretKey)
    }

    override fun writeBytes(file: File, bytes: ByteArray) {
        return file.writeEncrypted(bytes, secretKey)
    }
}
