/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS7 padding, framing the output as
 * the IV followed by the ciphertext. encrypt lets the cipher pick a fresh IV and prepends it, and
 * decrypt splits that same 16-byte prefix off again, so its input must be the unchanged output of
 * encrypt under the same key.
 */
package com.cyvazo.sdk.common.storage

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

private const val KEY_IV_LENGTH = 16

/**
 * Stores the IV at the beginning of the data (FIRST 16 bytes)
 */
@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
internal fun ByteArray.encrypt(secretKey: SecretKey): ByteArray {
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)
    val encrypted = cipher.doFinal(this)
    // The IV is read after doFinal but was generated by init, so it is the one used for the bytes
    // just encrypted.
    val ivBytes = cipher.iv
    return ivBytes.plus(encrypted)
}

/**
 * Reads the IV at the beginning of the data (FIRST 16 bytes)
 */
@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
internal fun ByteArray.decrypt(secretKey: SecretKey): ByteArray {
    // Input too short to hold an IV yields an empty array instead of an exception.
    if (this.size < KEY_IV_LENGTH) {
        return byteArrayOf()
    }

    val ivBytes = copyOfRange(0, KEY_IV_LENGTH)
    val encryptedBytes = copyOfRange(KEY_IV_LENGTH, this.size)
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(ivBytes))
    return cipher.doFinal(encryptedBytes)
}
