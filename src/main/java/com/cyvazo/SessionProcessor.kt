/*
 * Declares asynchronous processing of one recorded job, with the outcome passed to a callback.
 */
package com.cyvazo

internal interface SessionProcessor {
    fun process(session: RecordJobData, callback: (TaskResult<Unit>) -> Unit)
}
