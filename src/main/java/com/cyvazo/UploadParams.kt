package com.cyvazo

/**
 * Builds the data of a session's upload job.
 */
internal object UploadParams {
    fun create(sessionData: SessionData, setupConfiguration: SetupConfiguration, mobileData: Boolean) = SessionJobData(
        sessionData.sessionId,
        mobileData,
        sessionData.visitorId,
        setupConfiguration.writerHost,
        setupConfiguration.storeGroup,
        sessionData.projectKey
    )
}
