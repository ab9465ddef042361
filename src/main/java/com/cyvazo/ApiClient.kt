package com.cyvazo

import com.cyvazo.android.restApi.model.check.CheckRecordingConfigResponse

/**
 * Asks the server for a project's recording configuration.
 */
internal class ApiClient(private val restApi: RestApi) {
    fun checkRecordingConfig(host: String, projectKey: String, onFinish: (TaskResult<CheckRecordingConfigResponse>) -> Unit) =
        restApi.checkRecordingConfig(host, projectKey, onFinish)
}
