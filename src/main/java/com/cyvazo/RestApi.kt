/*
 * Declares asynchronous network calls that report their outcome through an onFinish callback
 * taking a TaskResult instead of returning a value; two calls are addressed by writer host and
 * project key.
 */
package com.cyvazo

import com.cyvazo.android.common.http.model.Header
import com.cyvazo.android.common.http.model.Query
import com.cyvazo.android.common.http.model.part.Content
import com.cyvazo.android.restApi.model.check.CheckRecordingConfigResponse

internal interface RestApi {
    fun sendEvent(writerHost: String, projectKey: String, data: String, onFinish: (TaskResult<Unit>) -> Unit)
    fun checkRecordingConfig(writerHost: String, projectKey: String, onFinish: (TaskResult<CheckRecordingConfigResponse>) -> Unit)
    /**
     * Contents, queries and headers are nullable lists, so a caller may leave out any of them.
     */
    fun sendRequest(
            urlPath: String, contents: List<Content>?, queries: List<Query>?, headers: List<Header>?,
            onFinish: (TaskResult<Unit>) -> Unit
    )
}
