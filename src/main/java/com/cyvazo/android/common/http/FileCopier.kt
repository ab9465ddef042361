/*
 * Streams a file's bytes into a request body.
 */
package com.cyvazo.android.common.http

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

internal class FileCopier(private val file: File) : (OutputStream) -> Unit {

    override fun invoke(output: OutputStream) {
        // use closes the buffered file input even if copying fails, while the output stays open
        // for makeRequest to flush.
        FileInputStream(file)
                .buffered()
                .use {
                    it.copyTo(output)
                }
    }
}
