/*
 * Uploads serialized internal logs by passing the JSON body and project key to the REST layer's
 * sendEvent, then forwarding its result unchanged.
 */
package com.cyvazo

import com.cyvazo.sdk.common.logger.Logger

internal class InternalLogApiHandler(private val restHandler: RestApi) {

    fun uploadInternalLogs(
        url: String,
        logsJson: String,
        projectKey: String,
        result: (TaskResult<Unit>) -> Unit
    ) {
        Logger.d(1L, TAG) { "uploadInternalLogs() called" }

        restHandler.sendEvent(url, projectKey, logsJson) { result(it) }
    }

    companion object {
        private const val TAG = "InternalLogApiHandler"
    }
}
