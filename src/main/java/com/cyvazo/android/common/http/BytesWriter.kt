/*
 * Writes the whole byte array to the request body stream in one call.
 */
package com.cyvazo.android.common.http

import java.io.OutputStream

internal class BytesWriter(private val bytes: ByteArray) : (OutputStream) -> Unit {

    override fun invoke(output: OutputStream) {
        output.write(bytes)
    }
}
