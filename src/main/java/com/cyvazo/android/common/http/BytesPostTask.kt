/*
 * Runs as a queued task that POSTs a fixed byte array through HttpClient.makeRequest, with
 * Content-Length set to the array size.
 */
package com.cyvazo.android.common.http

import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query

internal class BytesPostTask(
        private val headers: List<Header>,
        private val bytes: ByteArray,
        private val client: HttpClient,
        private val url: String,
        private val queries: List<Query>,
        private val callback: HttpClient.Callback
) : () -> Unit {

    override fun invoke() {
        // Appended after the caller's headers, so it replaces any caller Content-Length, because
        // setRequestProperty overwrites by name.
        val headers = this.headers.plus(Header("Content-Length", bytes.size.toString()))
        client.makeRequest(url, "POST", queries, headers, callback, BytesWriter(bytes))
    }
}
