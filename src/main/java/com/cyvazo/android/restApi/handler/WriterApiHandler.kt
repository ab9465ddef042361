/*
 * Builds and sends the multipart upload for one record. process reads the record and its optional
 * parts from ISessionRecordingStorage and wraps each in a Content part under the name the server
 * expects. It passes them, with the session's query parameters, to RestApi.sendRequest, which
 * reports to the same callback. The device part is built afresh on each call from
 * DeviceInfoSource, IDisplayUtil and ConfigReader.
 */
package com.cyvazo.android.restApi.handler

import com.cyvazo.ConfigReader
import com.cyvazo.DeviceIdentifier
import com.cyvazo.DeviceInfoSource
import com.cyvazo.ErrorCode
import com.cyvazo.IDisplayUtil
import com.cyvazo.RecordJobData
import com.cyvazo.RestApi
import com.cyvazo.SessionProcessor
import com.cyvazo.TaskResult
import com.cyvazo.android.common.http.model.Query
import com.cyvazo.android.common.http.model.part.ByteArrayContent
import com.cyvazo.android.common.http.model.part.Content
import com.cyvazo.android.common.http.model.part.FileContent
import com.cyvazo.android.common.http.model.part.StringContent
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import org.json.JSONObject

/**
 * Uploads one record to its writer host as a multipart request: the record with the visitor's
 * identification and the device's data, the record's metrics, and its rendered data (the video
 * and/or the wireframe, whichever is on disk). A record that cannot be read fails for good.
 */
internal class WriterApiHandler(
    private val restApi: RestApi,
    private val storage: ISessionRecordingStorage,
    private val identification: DeviceIdentifier,
    private val deviceInfo: DeviceInfoSource,
    private val displayUtil: IDisplayUtil,
    private val systemInfo: ConfigReader
) : SessionProcessor {

    override fun process(session: RecordJobData, callback: (TaskResult<Unit>) -> Unit) {
        // A blank record counts as missing, so a record of only whitespace fails the same way as
        // one that cannot be read.
        val record = storage.readRecord(session.sessionId, session.recordIndex)?.takeIf { it.isNotBlank() }
        if (record == null) {
            // The failure carries no further details, and no request is sent.
            callback(TaskResult.Failure(ErrorCode.CANNOT_COLLECT_REQUIRED_DATA_ERROR.code, emptyList()))
            return
        }
        // A visitor with no identification still gets an identification part, holding an empty
        // JSON object.
        val identificationJson = identification.identificationOf(session.visitorId)?.toJson() ?: JSONObject()
        // The record, identification and device parts are always sent first, in this order.
        // Metrics, video and wireframe are added after them only when storage has them.
        val contents = mutableListOf<Content>(
            StringContent("record", null, "application/json", record),
            StringContent("identification", null, "application/json", identificationJson.toString()),
            StringContent("device", null, "application/json", deviceJson().toString())
        )
        storage.readMetrics(session.sessionId, session.recordIndex)?.let {
            contents += StringContent("metrics", null, "application/json", it)
        }
        // Availability is checked before getVideoFile is called, and the part is always named
        // video.mp4 whatever the file is called on disk.
        if (storage.isVideoFileAvailable(session.sessionId, session.recordIndex)) {
            contents += FileContent("video", "video.mp4", "video/mp4", file = storage.getVideoFile(session.sessionId, session.recordIndex))
        }
        storage.readWireframe(session.sessionId, session.recordIndex)?.let {
            contents += ByteArrayContent("wireframe", "wireframe.txt", "application/octet-stream", bytes = it)
        }
        // writerHost is used as given, so the path /rec/record is appended directly to it.
        // recordIndex is sent as its decimal string.
        restApi.sendRequest(
            "${session.writerHost}/rec/record",
            contents,
            listOf(
                Query("key", session.projectKey),
                Query("group", session.group),
                Query("sessionId", session.sessionId),
                Query("recordIndex", session.recordIndex.toString()),
                Query("visitorId", session.visitorId)
            ),
            null,
            callback
        )
    }

    /**
     * screenSize is called once for the width and again for the height. The rooted field takes
     * systemInfo.isEnabled.
     */
    private fun deviceJson() = JSONObject()
        .put("deviceModel", deviceInfo.getDeviceModel())
        .put("osVersion", deviceInfo.getOsReleaseVersion())
        .put("appVersion", deviceInfo.getAppVersionName())
        .put("sdkVersion", deviceInfo.getSdkVersion())
        .put("language", deviceInfo.getLanguage())
        .put("timeZone", deviceInfo.getTimeZoneId())
        .put("screenWidth", displayUtil.screenSize().width)
        .put("screenHeight", displayUtil.screenSize().height)
        .put("rooted", systemInfo.isEnabled)
}
