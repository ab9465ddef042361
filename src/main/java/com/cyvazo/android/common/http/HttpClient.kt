/*
 * Sends HTTP requests on a one-thread executor and reports each result through a Callback. The
 * public methods only queue work: GET runs makeRequest directly, while each POST overload wraps
 * its body in a task that adds length headers and picks a writer. makeRequest then builds the URL,
 * sets headers and timeouts, writes the body if a writer was given, and reads the status, headers
 * and payload into a Response.
 */
package com.cyvazo.android.common.http

import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query
import com.cyvazo.android.common.http.model.Response
import com.cyvazo.android.common.http.model.part.Content
import com.cyvazo.sdk.common.utils.extensions.safeSubmit
import com.cyvazo.sdk.common.utils.thread.NamedThreadFactory
import com.cyvazo.sdk.commmon.http.HeaderMapper
import com.cyvazo.sdk.commmon.http.UrlBuilder
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpClient {

    /**
     * onFailed gets exceptions thrown while writing the body or reading the response; onSuccess
     * gets the finished Response.
     */
    interface Callback {
        fun onFailed(exception: Exception)
        fun onSuccess(response: Response)
    }

    /**
     * The executor has one thread, so the tasks it runs execute one after another.
     */
    private val executor: ExecutorService =
            Executors.newSingleThreadExecutor(NamedThreadFactory(HttpClient::class.java.simpleName))

    fun makeGetRequest(
            url: String,
            queries: List<Query>,
            headers: List<Header>,
            callback: Callback,
    ) {
        executor.safeSubmit {
            makeRequest(url, "GET", queries, headers, callback)
        }
    }

    fun makePostRequest(
            url: String,
            queries: List<Query>,
            headers: List<Header>,
            body: File,
            callback: Callback
    ) {
        executor.safeSubmit(FilePostTask(headers, body, this, url, queries, callback))
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, so this is a byte-array POST.
     */
    fun makePostRequest(
            url: String,
            queries: List<Query>,
            headers: List<Header>,
            body: String,
            callback: Callback
    ) = makePostRequest(url, queries, headers, body.toByteArray(), callback)

    fun makePostRequest(
            url: String,
            queries: List<Query>,
            headers: List<Header>,
            contents: List<Content>,
            callback: Callback
    ) {
        executor.safeSubmit(MultipartPostTask(contents, callback, headers, this, url, queries))
    }

    fun makePostRequest(
            url: String,
            queries: List<Query>,
            headers: List<Header>,
            body: ByteArray,
            callback: Callback
    ) {
        executor.safeSubmit(BytesPostTask(headers, body, this, url, queries, callback))
    }

    /**
     * Called only from tasks running on the executor thread, so both callbacks are invoked on that
     * thread.
     */
    internal fun makeRequest(
            url: String,
            method: String,
            queries: List<Query>,
            headers: List<Header>,
            callback: Callback,
            writer: ((OutputStream) -> Unit)? = null
    ) {
        val parsedUrl = UrlBuilder.build(url, queries)

        with(parsedUrl.openConnection() as HttpURLConnection) {

            headers.forEach {
                setRequestProperty(it.name, it.value)
            }

            this.connectTimeout = TIMEOUT
            this.readTimeout = TIMEOUT
            this.requestMethod = method
            // Only POST tasks pass a writer, so a GET opens no output stream and sends no body.
            this.doOutput = writer != null
            this.doInput = true

            try {
                if (writer != null) {
                    getOutputStream()
                            .buffered()
                            .run {
                                writer.invoke(this)
                                // The buffered wrapper is not closed, so flush is what pushes its
                                // last bytes to the connection.
                                flush()
                            }
                }

                // Status codes from 400 up are read from the error stream
                val data = this.responseCode.let {
                    when {
                        it == HttpURLConnection.HTTP_NO_CONTENT -> ByteArray(0)
                        // For example, 302 reads inputStream and 404 reads errorStream, while -1
                        // (no valid status) also takes the errorStream branch; a null errorStream
                        // yields an empty array.
                        it in 0 until HttpURLConnection.HTTP_BAD_REQUEST -> inputStream.buffered().readBytes()
                        else -> errorStream?.buffered()?.readBytes() ?: ByteArray(0)
                    }
                }

                // Read after the body, so the status and header fields come from the connection
                // that has already completed.
                val responseCode = responseCode
                val headerFields = headerFields
                val responseHeaders = HeaderMapper.mapHttpHeaders(headerFields)

                Response(
                        responseCode,
                        responseHeaders,
                        data
                )
            } catch (e: Exception) {
                callback.onFailed(e)
                // Returning here skips onSuccess, so each caught failure produces exactly one
                // callback.
                return
            }.run {
                callback.onSuccess(this)
            }
        }
    }

    companion object {

        /**
         * Used for both connect and read timeouts, in milliseconds: 15000 ms.
         */
        @Deprecated("")
        const val TIMEOUT = 15 * 1000
    }
}
