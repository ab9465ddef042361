/*
 * Builds a multipart/form-data body fully in memory, then POSTs it with a matching boundary and an
 * exact Content-Length.
 */
package com.cyvazo.android.common.http

import com.cyvazo.android.common.http.extension.write
import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query
import com.cyvazo.android.common.http.model.part.Content
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.UUID

internal class MultipartPostTask(
        private val contents: List<Content>,
        private val callback: HttpClient.Callback,
        private val headers: List<Header>,
        private val client: HttpClient,
        private val url: String,
        private val queries: List<Query>
) : () -> Unit {

    override fun invoke() {
        // A fresh random UUID per request serves as the part boundary.
        val boundary = UUID.randomUUID().toString()
        val stream = ByteArrayOutputStream()

        // Buffering the whole body first is what makes stream.size() a correct Content-Length.
        try {
            stream.write(contents, boundary)
        } catch (e: FileNotFoundException) {
            callback.onFailed(e)
            return
        }

        // Added after the caller's headers, so these values replace any caller Content-Type or
        // Content-Length.
        val headers = this.headers.plus(listOf(
                Header("Content-Type", "multipart/form-data; boundary=$boundary"),
                Header("Content-Length", stream.size().toString())
        ))
        client.makeRequest(url, "POST", queries, headers, callback, StreamWriter(stream))
    }
}
