/*
 * Round-trips byte arrays through zlib deflate at best compression; decompression returns null
 * instead of throwing on bad input.
 */
package com.cyvazo.sdk.common.utils.extensions

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

internal inline fun ByteArray.compress(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream(size)

    val deflaterOutputStream =
        DeflaterOutputStream(byteArrayOutputStream, Deflater(Deflater.BEST_COMPRESSION))
    deflaterOutputStream.write(this)
    // Closing finishes the deflate stream and writes its trailer; reading the buffer before this
    // would give truncated output.
    deflaterOutputStream.close()

    return byteArrayOutputStream.toByteArray()
}

internal inline fun ByteArray.decompress(): ByteArray? = runCatching {
    InflaterInputStream(ByteArrayInputStream(this)).readBytes()
}.getOrNull()
