/*
 * Copies a body already buffered in memory into the request output.
 */
package com.cyvazo.android.common.http

import java.io.ByteArrayOutputStream
import java.io.OutputStream

internal class StreamWriter(private val stream: ByteArrayOutputStream) : (OutputStream) -> Unit {

    override fun invoke(output: OutputStream) {
        stream.writeTo(output)
    }
}
