/*
 * Each of the three requests goes through HttpClient with a callback built by callback(), which
 * maps the transport result to TaskResult: an exception gives Failure with code 0, a 2xx response
 * runs the given parse function, and any other code gives Failure with the server's error body
 * when it parses. onFinish runs once for each request.
 */
package com.cyvazo

import com.cyvazo.android.common.http.HttpClient
import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query
import com.cyvazo.android.common.http.model.Response
import com.cyvazo.android.common.http.model.part.Content
import com.cyvazo.android.restApi.model.check.CheckRecordingConfigResponse
import org.json.JSONObject

/**
 * The SDK's REST client over HttpClient: the recording configuration check, internal log upload and
 * record upload. A response outside 2xx is a failure, with the server's error body when it sent one.
 */
internal class RestHandler(private val httpClient: HttpClient) : RestApi {

    /**
     * Posts the JSON text to the writer host's /rec/log, with the project key as the key query;
     * the success body is ignored.
     */
    override fun sendEvent(writerHost: String, projectKey: String, data: String, onFinish: (TaskResult<Unit>) -> Unit) {
        httpClient.makePostRequest(
            "$writerHost/rec/log",
            listOf(Query("key", projectKey)),
            listOf(Header("Content-Type", "application/json")),
            data,
            callback(onFinish) { }
        )
    }

    /**
     * ConfigManager passes its apiHost here; a 2xx body is read as JSON and mapped to
     * CheckRecordingConfigResponse.
     */
    override fun checkRecordingConfig(writerHost: String, projectKey: String, onFinish: (TaskResult<CheckRecordingConfigResponse>) -> Unit) {
        httpClient.makeGetRequest(
            "$writerHost/rec/check",
            listOf(Query("key", projectKey)),
            emptyList(),
            callback(onFinish) { CheckRecordingConfigResponse.fromJson(JSONObject(String(it.body))) }
        )
    }

    override fun sendRequest(
        urlPath: String, contents: List<Content>?, queries: List<Query>?, headers: List<Header>?,
        onFinish: (TaskResult<Unit>) -> Unit
    ) {
        // Null lists become empty ones, so callers may pass null for any part of the request.
        httpClient.makePostRequest(urlPath, queries.orEmpty(), headers.orEmpty(), contents.orEmpty(), callback(onFinish) { })
    }

    private fun <T> callback(onFinish: (TaskResult<T>) -> Unit, parse: (Response) -> T) = object : HttpClient.Callback {
        override fun onFailed(exception: Exception) {
            // Code 0 marks a failure with no HTTP response, such as a lost connection.
            onFinish(TaskResult.Failure(0, emptyList(), exception = exception))
        }

        override fun onSuccess(response: Response) {
            val result: TaskResult<T> = if (response.isSuccessful) {
                // A parse error on a 2xx response still ends as Failure with the real status, e.g.
                // 200 with malformed JSON.
                try {
                    TaskResult.Success(response.code, response.headers, parse(response))
                } catch (e: Exception) {
                    TaskResult.Failure(response.code, response.headers, exception = e)
                }
            } else {
                // An error body that is not valid JSON gives a null error instead of an exception,
                // so the Failure still carries the status code.
                val error = runCatching { ErrorResponse.parse(JSONObject(String(response.body))) }.getOrNull()
                TaskResult.Failure(response.code, response.headers, error)
            }
            onFinish(result)
        }
    }
}
