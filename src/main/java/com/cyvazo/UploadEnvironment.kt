package com.cyvazo

/**
 * What an upload job needs to upload a record: the store of records and the processor that sends
 * them. A record that was sent, or that the server refused for good, is deleted.
 */
internal interface UploadEnvironment {
    val jobConfig: SessionRecordStore
    val uploadEnvironment: SessionProcessor

    fun startRecordUpload(data: RecordJobData, onFinish: (TaskResult<Unit>) -> Unit) {
        uploadEnvironment.process(data) { result ->
            if (result is TaskResult.Success || (result is TaskResult.Failure && result.isPermanent())) {
                jobConfig.deleteRecord(data.sessionId, data.recordIndex)
            }
            onFinish(result)
        }
    }
}
