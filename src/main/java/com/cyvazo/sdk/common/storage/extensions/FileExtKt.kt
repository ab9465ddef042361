/*
 * File helpers that write and read bytes through encryption with a given key, and that create a
 * file and its missing parent directories only when it does not exist yet.
 */
@file:JvmName("FileExtKt")

package com.cyvazo.sdk.common.storage.extensions

import com.cyvazo.sdk.common.storage.decrypt
import com.cyvazo.sdk.common.storage.encrypt
import java.io.File
import javax.crypto.SecretKey

internal fun File.writeEncrypted(byteArray: ByteArray, secretKey: SecretKey) {
    writeBytes(byteArray.encrypt(secretKey))
}

internal fun File.createNewFileOnPath(): File {
    if (!exists()) {
        parentFile?.mkdirs()
        createNewFile()
    }
    return this
}

internal fun File.readEncrypted(secretKey: SecretKey): ByteArray {
    return readBytes().decrypt(secretKey)
}
