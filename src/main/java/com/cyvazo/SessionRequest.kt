/*
 * Packs the record's session, index, visitor and project key with the configuration's writer host
 * and store group into job data.
 */
package com.cyvazo

internal fun RecordData.createSessionRequest(configuration: SetupConfiguration, mobileData: Boolean): RecordJobData {
    return RecordJobData(
            sessionId,
            recordIndex,
            mobileData,
            visitorId,
            configuration.writerHost,
            configuration.storeGroup,
            projectKey
    )
}
