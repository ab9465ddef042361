/*
 * Three kinds of storage sit behind one interface. Some are whole items, such as the internal log.
 * Others are single values, each with its own delete/read/write methods. The rest is per-session
 * data addressed by session id and record index, with video frames also addressed by frame index.
 * Readers return nullable types, so callers must handle an absent value. Capacity is asked through
 * separate methods rather than through the writes.
 */
package com.cyvazo.sdk.storage

import android.graphics.Bitmap
import java.io.File

/**
 * The SDK's storage under its folder: sessions and their records, identification, the internal log
 * and the preferences (SessionRecordingStorage).
 */
internal interface ISessionRecordingStorage {
    fun getRootDirPath(): String
    fun getFreeSpace(): Long
    /**
     * Two separate limits: one for the internal log, one for session data.
     */
    fun isInternalLogStorageFull(): Boolean
    fun isSessionStorageFull(): Boolean
    fun isInternalLogFileAvailable(): Boolean
    /**
     * Nullable. writeInternalLog's append flag chooses between adding to the stored log and
     * replacing it.
     */
    fun readInternalLog(): String?
    fun writeInternalLog(internalLog: String, append: Boolean): Boolean
    fun deleteInternalLog(): Boolean
    /**
     * Kept as a String, so callers format and parse the size themselves.
     */
    fun readSdkVideoSize(): String?
    fun writeSdkVideoSize(value: String): Unit
    /**
     * Each timestamp is a Long with its own delete, read and write.
     */
    fun deleteLastApplicationSettleTimestamp(): Unit
    fun readLastApplicationSettleTimestamp(): Long?
    fun writeLastApplicationSettleTimestamp(value: Long): Unit
    fun deleteApplicationStartTimestamp(): Unit
    fun readApplicationStartTimestamp(): Long?
    fun writeApplicationStartTimestamp(value: Long): Unit
    fun deleteApplicationDurationInBackground(): Unit
    fun readApplicationDurationInBackground(): Long?
    fun writeApplicationDurationInBackground(value: Long): Unit
    /**
     * The map is written and read as one whole Map<String, String>, not entry by entry.
     */
    fun readSessionToVisitorMap(): Map<String, String>?
    fun writeSessionToVisitorMap(value: Map<String, String>): Unit
    fun deleteLastVisitorId(): Unit
    fun readLastVisitorId(): String?
    fun writeLastVisitorId(value: String): Unit
    /**
     * The table is a String; its last number is stored apart as an Int.
     */
    fun readJobIdTable(): String?
    fun writeJobIdTable(value: String): Unit
    fun readJobIdTableLastNumber(): Int?
    fun writeJobIdTableLastNumber(value: Int): Unit
    /**
     * Each server setting from here on has its own delete/read/write methods, and its reader may
     * return null.
     */
    fun deleteServerFrameRate(): Unit
    fun readServerFrameRate(): Int?
    fun writeServerFrameRate(value: Int): Unit
    fun deleteServerBitRate(): Unit
    fun readServerBitRate(): Int?
    fun writeServerBitRate(value: Int): Unit
    fun deleteServerInternalRenderingMode(): Unit
    fun readServerInternalRenderingMode(): String?
    fun writeServerInternalRenderingMode(value: String): Unit
    fun deleteMaxVideoHeight(): Unit
    fun readMaxVideoHeight(): Int?
    fun writeMaxVideoHeight(value: Int): Unit
    fun deleteServerMaxSessionDuration(): Unit
    fun readServerMaxSessionDuration(): Int?
    fun writeServerMaxSessionDuration(value: Int): Unit
    fun deleteServerMaxRecordDuration(): Unit
    fun readServerMaxRecordDuration(): Int?
    fun writeServerMaxRecordDuration(value: Int): Unit
    fun deleteServerRecordNetwork(): Unit
    fun readServerRecordNetwork(): Boolean?
    fun writeServerRecordNetwork(value: Boolean): Unit
    fun deleteServerMobileData(): Unit
    fun readServerMobileData(): Boolean?
    fun writeServerMobileData(value: Boolean): Unit
    fun deleteServerAnalytics(): Unit
    fun readServerAnalytics(): Boolean?
    fun writeServerAnalytics(value: Boolean): Unit
    fun deleteServerIsSensitive(): Unit
    fun readServerIsSensitive(): Boolean?
    fun writeServerIsSensitive(value: Boolean): Unit
    fun deleteServerIsAllowedRecording(): Unit
    fun readServerIsAllowedRecording(): Boolean?
    fun writeServerIsAllowedRecording(value: Boolean): Unit
    fun deleteServerCheckTimeout(): Unit
    fun readServerCheckTimeout(): Long?
    fun writeServerCheckTimeout(value: Long): Unit
    fun deleteServerSessionTimeout(): Unit
    fun readServerSessionTimeout(): Long?
    fun writeServerSessionTimeout(value: Long): Unit
    fun deleteServerStoreGroup(): Unit
    fun readServerStoreGroup(): String?
    fun writeServerStoreGroup(value: String): Unit
    fun deleteServerWriterHost(): Unit
    fun readServerWriterHost(): String?
    fun writeServerWriterHost(value: String): Unit
    fun deleteServerSessionUrlPattern(): Unit
    fun readServerSessionUrlPattern(): String?
    fun writeServerSessionUrlPattern(value: String): Unit
    fun deleteServerVisitorUrlPattern(): Unit
    fun readServerVisitorUrlPattern(): String?
    fun writeServerVisitorUrlPattern(value: String): Unit
    /**
     * Identification is kept per visitor id; unlike the settings, its delete and write return a
     * Boolean.
     */
    fun deleteIdentification(visitorId: String): Boolean
    fun readIdentification(visitorId: String): String?
    fun writeIdentification(visitorId: String, identification: String): Boolean
    /**
     * These two values have only read and write, no delete.
     */
    fun readSdkSettingKey(): String?
    fun writeSdkSettingKey(value: String): Unit
    fun readSdkSettingsSessionConfigurationStorage(): String?
    fun writeSdkSettingsSessionConfigurationStorage(value: String): Unit
    /**
     * The nullable result means callers must handle having no id returned.
     */
    fun findOldestSessionId(): String?
    fun getSessionIds(): List<String>
    /**
     * Removes a session as a whole; deleteRecord removes one record index of it.
     */
    fun deleteSession(sessionId: String): Boolean
    /**
     * Each record index of a session has its own video file and its own frame folder.
     */
    fun createVideoFile(sessionId: String, recordIndex: Int): File
    fun getVideoFile(sessionId: String, recordIndex: Int): File
    fun getVideoImageDir(sessionId: String, recordIndex: Int): File
    fun deleteAllVideoFrames(sessionId: String, recordIndex: Int): Boolean
    /**
     * Frames are addressed by session, record and frame index; deleteAllVideoFrames clears every
     * frame of one record.
     */
    fun writeVideoFrame(sessionId: String, recordIndex: Int, frameIndex: Int, frame: Bitmap): Boolean
    fun readVideoConfig(sessionId: String, recordIndex: Int): String?
    fun writeVideoConfig(sessionId: String, recordIndex: Int, config: String): Boolean
    /**
     * The indexes of a session's records, for the record-level methods.
     */
    fun getRecordIndexes(sessionId: String): List<Int>
    fun deleteRecord(sessionId: String, recordIndex: Int): Boolean
    fun hasSessionData(sessionId: String): Boolean
    /**
     * Lets callers test for a record's video or wireframe before reading it.
     */
    fun isVideoFileAvailable(sessionId: String, recordIndex: Int): Boolean
    fun isWireframeFileAvailable(sessionId: String, recordIndex: Int): Boolean
    /**
     * Records and metrics are Strings and wireframes are raw bytes; each is written per record and
     * returns a Boolean.
     */
    fun readRecord(sessionId: String, recordIndex: Int): String?
    fun readMetrics(sessionId: String, recordIndex: Int): String?
    fun readWireframe(sessionId: String, recordIndex: Int): ByteArray?
    fun writeRecord(sessionId: String, recordIndex: Int, recordJson: String): Boolean
    fun writeMetrics(sessionId: String, recordIndex: Int, metrics: String): Boolean
    fun writeWireframe(sessionId: String, recordIndex: Int, wireframe: ByteArray): Boolean
}
