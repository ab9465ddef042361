/*
 * Runs as a queued task that POSTs a file's contents, streamed by FileCopier, with Content-Length
 * taken from the file size.
 */
package com.cyvazo.android.common.http

import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query
import java.io.File

internal class FilePostTask(
        private val headers: List<Header>,
        private val file: File,
        private val client: HttpClient,
        private val url: String,
        private val queries: List<Query>,
        private val callback: HttpClient.Callback
) : () -> Unit {

    override fun invoke() {
        // File.length() gives 0 for a missing file, and FileCopier's open then throws inside
        // makeRequest's try, so the failure reaches onFailed.
        val headers = this.headers.plus(Header("Content-Length", file.length().toString()))
        client.makeRequest(url, "POST", queries, headers, callback, FileCopier(file))
    }
}
