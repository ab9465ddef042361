/*
 * Stores an SDK's session-recording data on the device. Small settings are kept as typed key-value
 * entries in a Preferences object backed by a single file. Logs, identification text, records,
 * metrics, wireframes, video configs and JPEG frames go through a Storage object or plain File
 * calls. The constructor fixes a directory tree under the no-backup files directory and creates
 * its main folders; the version folder's name depends on whether the preferences file manager is
 * encrypted. Every session method rebuilds the path sessions/<sessionId>/records/<recordIndex>,
 * with video output in a video subfolder, from its arguments. commitPreferences is the only method
 * that calls commit on the preferences, and cleanUpStorage deletes folders from other layouts on a
 * background thread.
 */
package com.cyvazo.sdk.storage

import android.content.Context
import android.graphics.Bitmap
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.storage.Storage
import com.cyvazo.sdk.common.storage.cache.FilePermanentCache
import com.cyvazo.sdk.common.storage.cache.FileSimplePermanentCache
import com.cyvazo.sdk.common.storage.extensions.createNewFileOnPath
import com.cyvazo.sdk.common.storage.extensions.noBackupFilesDirCompat
import com.cyvazo.sdk.common.storage.filemanager.EncryptedFileManager
import com.cyvazo.sdk.common.storage.filemanager.FileManagerFactory
import com.cyvazo.sdk.common.storage.preferences.Preferences
import com.cyvazo.sdk.common.utils.extensions.plusAssign
import com.cyvazo.sdk.common.utils.runOnBackgroundThread
import com.cyvazo.sdk.storage.extension.MB
import java.io.File
import java.io.IOException

/**
 * Holds no per-session state. The only state is the fixed directories, the Storage and the
 * Preferences built once in init, so every call derives its path or key anew from its arguments.
 */
internal class SessionRecordingStorage(
    context: Context
) : ISessionRecordingStorage {

    /**
     * Keys for the preference entries. Each read and write pair below uses one typed getter and
     * the matching setter for its key, following the type noted beside the key.
     */
    companion object {
        const val SDK_VIDEO_SIZE = "SDK_VIDEO_SIZE"
        const val LAST_APPLICATION_SETTLE_TIMESTAMP = "LAST_APPLICATION_SETTLE_TIMESTAMP" // Long?
        const val APPLICATION_START_TIMESTAMP = "APPLICATION_START_TIMESTAMP" // Long?
        const val APPLICATION_DURATION_IN_BACKGROUND = "APPLICATION_DURATION_IN_BACKGROUND" // Long?
        const val SESSION_TO_VISITOR_MAP = "SESSION_TO_VISITOR_MAP" // Map<String, String>?
        const val LAST_VISITOR_ID = "LAST_VISITOR_ID"
        const val JOB_ID_TABLE = "JOB_ID_TABLE"
        const val JOB_ID_TABLE_LAST_NUMBER = "JOB_ID_TABLE_LAST_NUMBER" // Int?

        // Server
        const val SERVER_VISITOR_URL_PATTERN = "SERVER_VISITOR_URL_PATTERN" // String?
        const val SERVER_SESSION_URL_PATTERN = "SERVER_SESSION_URL_PATTERN" // String?
        const val SERVER_WRITER_HOST = "SERVER_WRITER_HOST" // String?
        const val SERVER_STORE_GROUP = "SERVER_STORE_GROUP" // String?
        const val SERVER_CHECK_TIMEOUT = "SERVER_CHECK_TIMEOUT" // Long?
        const val SERVER_SESSION_TIMEOUT = "SERVER_SESSION_TIMEOUT" // Long?
        const val SERVER_IS_ALLOWED_RECORDING = "SERVER_IS_ALLOWED_RECORDING" // Boolean?
        const val SERVER_IS_SENSITIVE = "SERVER_IS_SENSITIVE" // Boolean?
        const val SERVER_ANALYTICS = "SERVER_ANALYTICS" // Boolean?
        const val SERVER_MOBILE_DATA = "SERVER_MOBILE_DATA" // Boolean?
        const val SERVER_RECORD_NETWORK = "SERVER_RECORD_NETWORK" // Boolean?
        const val SERVER_MAX_RECORD_DURATION = "SERVER_MAX_RECORD_DURATION" // Int?
        const val SERVER_MAX_VIDEO_HEIGHT = "SERVER_MAX_VIDEO_HEIGHT" // Int?
        const val SERVER_MAX_SESSION_DURATION = "SERVER_MAX_SESSION_DURATION" // Int?
        const val SERVER_INTERNAL_RENDERING_MODE = "SERVER_INTERNAL_RENDERING_MODE" // String?
        /**
         * These two constants store their values under strings that differ from the constant
         * names. Changing either string would leave values already saved under the old string
         * unreachable for readServerBitRate and readServerFrameRate.
         */
        const val SERVER_BITRATE = "LAST_CHECK_BITRATE" // Int?
        const val SERVER_FRAMERATE = "LAST_CHECK_FRAMERATE" // Int?

        /**
         * Both SDK settings entries are stored and read back as plain strings.
         */
        const val SDK_SETTING_KEY = "SDK_SETTING_KEY"
        const val SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE = "SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE"
    }

    /**
     * storage handles whole-file reads and writes under versionDir, while preferences keeps the
     * key-value entries. Every directory field is fixed once in init and never reassigned.
     */
    private val storage: Storage
    private val rootDir: File
    private val sessionRecordingDir: File
    private val versionDir: File
    private val internalLogDir: File
    private val internalLogFile: File
    private val sessionsDir: File
    private val identificationDir: File
    private val preferences: Preferences

    init {
        // This manager serves the preferences file and decides the version folder name. The
        // Storage below gets a second manager created under a different name, so the folder name
        // reflects only this first one.
        val fileManager = FileManagerFactory.createEncryptedFileManagerIfPossible(
            context,
            "SessionRecording-Preferences"
        )

        // File contents written through storage pass through a FilePermanentCache built on its own
        // encrypted-if-possible file manager.
        storage = Storage(
            FilePermanentCache(
                FileManagerFactory.createEncryptedFileManagerIfPossible(
                    context,
                    "SessionRecording-Storage"
                )
            )
        )

        // rootDir also anchors a legacy sibling path in cleanUpStorage, which is built by
        // appending "_2" to this path's string.
        rootDir = File(context.noBackupFilesDirCompat, "smartlook")
        sessionRecordingDir = File(rootDir, "session_recording")
        // For example, the folder is named "3e" with an EncryptedFileManager and "3" otherwise.
        // cleanUpStorage keeps only versionDir among sessionRecordingDir's children, so switching
        // between the two managers marks the other folder's data for deletion at the next cleanup.
        versionDir = File(sessionRecordingDir, "3${if (fileManager is EncryptedFileManager) "e" else ""}")
        internalLogDir = File(versionDir, "internal_log")
        internalLogFile = File(internalLogDir, "internal_logs.txt")
        sessionsDir = File(versionDir, "sessions")
        identificationDir = File(versionDir, "identification")

        // Despite its name, this is the path of the preferences file itself. Its preferences
        // parent folder is not among the folders created below.
        val preferencesDir = File(versionDir, "preferences/preferences.dat")

        preferences = Preferences(
            FileSimplePermanentCache(preferencesDir, fileManager)
        )

        // mkdirs also creates rootDir and sessionRecordingDir as parents. The returned Booleans
        // are ignored, so a failure here raises no error in the constructor.
        versionDir.mkdirs()
        identificationDir.mkdirs()
        internalLogDir.mkdirs()
        sessionsDir.mkdirs()
    }

    /**
     * None of the put or remove methods below call commit themselves, so this call is the only
     * point where commit reaches the preferences.
     */
    fun commitPreferences() {
        preferences.commit()
    }

    /**
     * Gathers three legacy paths plus every child of sessionRecordingDir, and schedules each
     * existing one other than versionDir for recursive deletion. The result only says whether
     * anything had to be scheduled, not whether deletion succeeded.
     */
    fun cleanUpStorage(context: Context): Boolean {
        val dartPluginPath = File(rootDir.toString() + "_2")
        val sdkLegacyPathToBeDeleted = File(context.filesDir, "smartlook/2.0.0")
        val nativeAndroidPath1800 = File(context.filesDir, "smartlook/1.8.0-native")
        // The candidates mix fixed legacy locations under filesDir and next to rootDir with
        // sibling version folders under sessionRecordingDir, such as "3" when the current folder
        // is "3e".
        val candidatePaths = mutableListOf<File>().apply {
            // legacy paths
            this += arrayOf(dartPluginPath, sdkLegacyPathToBeDeleted, nativeAndroidPath1800)

            // path from previous versions - all versions except to the current
            this += sessionRecordingDir.listFiles()
        }
        val pathsToBeDeleted = mutableListOf<File>()
        for (path in candidatePaths) {
            // This comparison uses File equality, which compares paths, so the current version
            // folder survives only when listFiles yields a path equal to versionDir.
            if (path.exists() && path != versionDir) {
                pathsToBeDeleted += path
            }
        }

        // Returns true when nothing needs removing. It returns false once deletion has been handed
        // to a background thread, so callers see false even if every delete later succeeds.
        return if (pathsToBeDeleted.isNotEmpty()) {
            // The deletion runs after this method returns. A caller that reads or writes these
            // legacy paths right after a false result may still find them present.
            runOnBackgroundThread {
                pathsToBeDeleted.forEach { dirPath ->
                    val isSuccess = dirPath.deleteRecursively()
                    // Logs each path with its own deleteRecursively outcome, so a partial failure
                    // shows up per folder rather than as one combined result.
                    Logger.w(
                        32768L,
                        "SessionRecordingStorage",
                        DeleteDirectoriesLogMessage(
                            dirPath,
                            isSuccess
                        )
                    )
                }
            }
            false
        } else {
            true
        }
    }

    /**
     * Returns the top-level root, not versionDir, so callers see the folder that also holds legacy
     * and other-version data.
     */
    override fun getRootDirPath(): String {
        return rootDir.path.also { path ->
            Logger.privateV(
                32768L,
                "SessionRecordingStorage",
                { "consistentDirPath: $path" }
            )
        }
    }

    /**
     * Reports whatever getTotalSpace gives for rootDir and logs it. Both storage-full checks below
     * pass this number to StorageSpaceChecker.
     */
    override fun getFreeSpace(): Long {
        return getTotalSpace(rootDir).also { totalSpace ->
            Logger.privateV(
                32768L,
                "SessionRecordingStorage",
                { "freeSpace: $totalSpace" }
            )
        }
    }

    /**
     * Wraps StorageSpaceChecker for internalLogDir, with a 50 MB cap and a second 50 MB figure,
     * and negates its isEnoughSpace verdict. True therefore means the checker found too little
     * space for the log.
     */
    override fun isInternalLogStorageFull(): Boolean {
        val rootMaxCapacity = 50.MB
        return StorageSpaceChecker(internalLogDir, rootMaxCapacity, 50.MB).isEnoughSpace(getFreeSpace())
            .not().also {
                Logger.privateV(
                    32768L,
                    "SessionRecordingStorage",
                    { "isInternalLogStorageFull: $it" }
                )
            }
    }

    /**
     * Uses the same checker for sessionsDir, with a 1000 MB cap and a 50 MB amount to keep free
     * for one recording. The result is true exactly when isEnoughSpace returns false for the
     * current getFreeSpace value.
     */
    override fun isSessionStorageFull(): Boolean {
        val rootMaxCapacity = 1000.MB
        val oneRecordingSizeToKeepFreePlace = 50.MB
        return StorageSpaceChecker(sessionsDir, rootMaxCapacity, oneRecordingSizeToKeepFreePlace).isEnoughSpace(
            getFreeSpace()
        )
            .not().also {
                Logger.privateV(
                    32768L,
                    "SessionRecordingStorage",
                    { "isSessionStorageFull: $it" }
                )
            }
    }

    // INTERNAL LOG

    override fun isInternalLogFileAvailable() = internalLogFile.exists().also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "isInternalLogFileAvailable(): isAvailable = $it" }
        )
    }

    /**
     * The log entry records only whether the text read back is blank, never its content.
     */
    override fun readInternalLog() = storage.readText(internalLogFile).also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "readInternalLog(): isNullOrBlank = ${it.isNullOrBlank()}" }
        )
    }

    /**
     * Reports success as a Boolean instead of throwing. Any Exception from creating the file or
     * from writing it is logged, and the method then returns false.
     */
    override fun writeInternalLog(internalLog: String, append: Boolean) = let {
        var result = false
        try {
            with(internalLogFile) {
                // createNewFileOnPath runs before every write because deleteInternalLog removes
                // the whole internal_log folder, and this call is the only step here that puts the
                // file back.
                createNewFileOnPath()
                storage.writeText(this, internalLog, append)
            }
            // Success means only that no exception was thrown, because the value returned by
            // writeText is not checked.
            result = true
        } catch (e: Exception) {
            Logger.privateD(
                32768L,
                "SessionRecordingStorage",
                { "writeInternalLog(): failed with Exception - ${e.message}" }
            )
        }
        result
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeInternalLog(): success = $it" }
        )
    }

    /**
     * Deletes the entire internal_log folder, not just the log file, and returns
     * deleteRecursively's result.
     */
    override fun deleteInternalLog() = let {
        internalLogDir.deleteRecursively()
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "deleteInternalLog(): success = $it" }
        )
    }

    // SDK VIDEO SIZE

    override fun readSdkVideoSize() = preferences.getString(SDK_VIDEO_SIZE)

    /**
     * This and each read, write and delete trio below map one key to one typed Preferences call,
     * with no validation or default value added here.
     */
    override fun writeSdkVideoSize(value: String) = preferences.putString(SDK_VIDEO_SIZE, value)

    // LAST APPLICATION SETTLE TIMESTAMP

    override fun deleteLastApplicationSettleTimestamp() = preferences.remove(LAST_APPLICATION_SETTLE_TIMESTAMP)

    /**
     * The three timestamp groups share the same shape, and each can be removed individually
     * through its delete method.
     */
    override fun readLastApplicationSettleTimestamp() = preferences.getLong(LAST_APPLICATION_SETTLE_TIMESTAMP)

    override fun writeLastApplicationSettleTimestamp(value: Long) = preferences.putLong(
        LAST_APPLICATION_SETTLE_TIMESTAMP,
        value
    )

    // APPLICATION START TIMESTAMP

    override fun deleteApplicationStartTimestamp() = preferences.remove(APPLICATION_START_TIMESTAMP)

    override fun readApplicationStartTimestamp() = preferences.getLong(APPLICATION_START_TIMESTAMP)

    override fun writeApplicationStartTimestamp(value: Long) = preferences.putLong(
        APPLICATION_START_TIMESTAMP,
        value
    )

    // APPLICATION DURATION IN BACKGROUND

    override fun deleteApplicationDurationInBackground() = preferences.remove(APPLICATION_DURATION_IN_BACKGROUND)

    override fun readApplicationDurationInBackground() = preferences.getLong(APPLICATION_DURATION_IN_BACKGROUND)

    override fun writeApplicationDurationInBackground(value: Long) = preferences.putLong(
        APPLICATION_DURATION_IN_BACKGROUND,
        value
    )

    // SESSION TO VISITOR MAP

    override fun readSessionToVisitorMap() = preferences.getStringMap(SESSION_TO_VISITOR_MAP)?.toMap()

    /**
     * Stores the whole map under a single key. readSessionToVisitorMap returns a read-only copy
     * made with toMap, or null when getStringMap yields null.
     */
    override fun writeSessionToVisitorMap(value: Map<String, String>) = preferences.putStringMap(
        SESSION_TO_VISITOR_MAP,
        value
    )

    // LAST VISITOR ID

    override fun deleteLastVisitorId() = preferences.remove(LAST_VISITOR_ID)

    override fun readLastVisitorId() = preferences.getString(LAST_VISITOR_ID)

    override fun writeLastVisitorId(value: String) = preferences.putString(LAST_VISITOR_ID, value)

    // JOB ID TABLE

    override fun readJobIdTable() = preferences.getString(JOB_ID_TABLE)

    override fun writeJobIdTable(value: String) = preferences.putString(
        JOB_ID_TABLE,
        value
    )

    /**
     * The job id table itself is a string entry, while its last number is kept separately as an
     * Int under its own key.
     */
    override fun readJobIdTableLastNumber() = preferences.getInt(JOB_ID_TABLE_LAST_NUMBER)

    override fun writeJobIdTableLastNumber(value: Int) = preferences.putInt(JOB_ID_TABLE_LAST_NUMBER, value)

    // SERVER FRAME RATE

    override fun deleteServerFrameRate() = preferences.remove(SERVER_FRAMERATE)

    /**
     * Frame rate and bit rate read and write the strings that end in BITRATE and FRAMERATE, as set
     * in the companion object.
     */
    override fun readServerFrameRate() = preferences.getInt(SERVER_FRAMERATE)

    override fun writeServerFrameRate(value: Int) = preferences.putInt(SERVER_FRAMERATE, value)

    // SERVER BIT RATE

    override fun deleteServerBitRate() = preferences.remove(SERVER_BITRATE)

    override fun readServerBitRate() = preferences.getInt(SERVER_BITRATE)

    override fun writeServerBitRate(value: Int) = preferences.putInt(SERVER_BITRATE, value)

    // SERVER INTERNAL RENDERING MODE

    override fun deleteServerInternalRenderingMode() = preferences.remove(SERVER_INTERNAL_RENDERING_MODE)

    override fun readServerInternalRenderingMode() = preferences.getString(SERVER_INTERNAL_RENDERING_MODE)

    override fun writeServerInternalRenderingMode(value: String) = preferences.putString(
        SERVER_INTERNAL_RENDERING_MODE,
        value
    )

    // SERVER MAX VIDEO HEIGHT

    override fun deleteMaxVideoHeight() = preferences.remove(SERVER_MAX_VIDEO_HEIGHT)

    /**
     * These accessors drop the Server prefix from their names but still use the
     * SERVER_MAX_VIDEO_HEIGHT key.
     */
    override fun readMaxVideoHeight() = preferences.getInt(SERVER_MAX_VIDEO_HEIGHT)

    override fun writeMaxVideoHeight(value: Int) = preferences.putInt(SERVER_MAX_VIDEO_HEIGHT, value)

    // SERVER MAX SESSION DURATION

    override fun deleteServerMaxSessionDuration() = preferences.remove(SERVER_MAX_SESSION_DURATION)

    override fun readServerMaxSessionDuration() = preferences.getInt(SERVER_MAX_SESSION_DURATION)

    override fun writeServerMaxSessionDuration(value: Int) = preferences.putInt(SERVER_MAX_SESSION_DURATION, value)

    // SERVER MAX RECORD DURATION

    override fun deleteServerMaxRecordDuration() = preferences.remove(SERVER_MAX_RECORD_DURATION)

    override fun readServerMaxRecordDuration() = preferences.getInt(SERVER_MAX_RECORD_DURATION)

    override fun writeServerMaxRecordDuration(value: Int) = preferences.putInt(SERVER_MAX_RECORD_DURATION, value)

    // SERVER RECORD NETWORK

    override fun deleteServerRecordNetwork() = preferences.remove(SERVER_RECORD_NETWORK)

    override fun readServerRecordNetwork() = preferences.getBoolean(SERVER_RECORD_NETWORK)

    override fun writeServerRecordNetwork(value: Boolean) = preferences.putBoolean(SERVER_RECORD_NETWORK, value)

    // SERVER MOBILE DATA

    override fun deleteServerMobileData() = preferences.remove(SERVER_MOBILE_DATA)

    override fun readServerMobileData() = preferences.getBoolean(SERVER_MOBILE_DATA)

    override fun writeServerMobileData(value: Boolean) = preferences.putBoolean(SERVER_MOBILE_DATA, value)

    // SERVER ANALYTICS

    override fun deleteServerAnalytics() = preferences.remove(SERVER_ANALYTICS)

    override fun readServerAnalytics() = preferences.getBoolean(SERVER_ANALYTICS)

    override fun writeServerAnalytics(value: Boolean) = preferences.putBoolean(SERVER_ANALYTICS, value)

    // SERVER IS SENSITIVE

    override fun deleteServerIsSensitive() = preferences.remove(SERVER_IS_SENSITIVE)

    override fun readServerIsSensitive() = preferences.getBoolean(SERVER_IS_SENSITIVE)

    override fun writeServerIsSensitive(value: Boolean) = preferences.putBoolean(SERVER_IS_SENSITIVE, value)

    // SERVER IS ALLOWED RECORDING

    override fun deleteServerIsAllowedRecording() = preferences.remove(SERVER_IS_ALLOWED_RECORDING)

    /**
     * Every server Boolean flag uses getBoolean and putBoolean, and each can be removed separately
     * so that its read no longer finds the stored value.
     */
    override fun readServerIsAllowedRecording() = preferences.getBoolean(SERVER_IS_ALLOWED_RECORDING)

    override fun writeServerIsAllowedRecording(value: Boolean) = preferences.putBoolean(
        SERVER_IS_ALLOWED_RECORDING,
        value
    )

    // SERVER CHECK TIMEOUT

    override fun deleteServerCheckTimeout() = preferences.remove(SERVER_CHECK_TIMEOUT)

    override fun readServerCheckTimeout() = preferences.getLong(SERVER_CHECK_TIMEOUT)

    override fun writeServerCheckTimeout(value: Long) = preferences.putLong(SERVER_CHECK_TIMEOUT, value)

    // SERVER SESSION TIMEOUT

    override fun deleteServerSessionTimeout() = preferences.remove(SERVER_SESSION_TIMEOUT)

    override fun readServerSessionTimeout() = preferences.getLong(SERVER_SESSION_TIMEOUT)

    override fun writeServerSessionTimeout(value: Long) = preferences.putLong(SERVER_SESSION_TIMEOUT, value)

    // SERVER STORE GROUP

    override fun deleteServerStoreGroup() = preferences.remove(SERVER_STORE_GROUP)

    override fun readServerStoreGroup() = preferences.getString(SERVER_STORE_GROUP)

    override fun writeServerStoreGroup(value: String) = preferences.putString(SERVER_STORE_GROUP, value)

    // SERVER WRITER HOST

    override fun deleteServerWriterHost() = preferences.remove(SERVER_WRITER_HOST)

    override fun readServerWriterHost() = preferences.getString(SERVER_WRITER_HOST)

    override fun writeServerWriterHost(value: String) = preferences.putString(SERVER_WRITER_HOST, value)

    // SERVER SESSION URL PATTERN

    override fun deleteServerSessionUrlPattern() = preferences.remove(SERVER_SESSION_URL_PATTERN)

    override fun readServerSessionUrlPattern() = preferences.getString(SERVER_SESSION_URL_PATTERN)

    override fun writeServerSessionUrlPattern(value: String) = preferences.putString(
        SERVER_SESSION_URL_PATTERN,
        value
    )

    // SERVER VISITOR URL PATTERN

    override fun deleteServerVisitorUrlPattern() = preferences.remove(SERVER_VISITOR_URL_PATTERN)

    override fun readServerVisitorUrlPattern() = preferences.getString(SERVER_VISITOR_URL_PATTERN)

    override fun writeServerVisitorUrlPattern(value: String) = preferences.putString(
        SERVER_VISITOR_URL_PATTERN,
        value
    )

    // IDENTIFICATION

    override fun deleteIdentification(visitorId: String) = let {
        // Removes the visitor's whole folder under identificationDir, including
        // identification.txt, and returns deleteRecursively's result.
        File(identificationDir, visitorId).deleteRecursively()
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "deleteIdentification(): visitorId = $visitorId, success = $it" }
        )
    }

    /**
     * Reads identification/<visitorId>/identification.txt. The log records only whether the text
     * is blank.
     */
    override fun readIdentification(visitorId: String) = File(
        File(identificationDir, visitorId),
        "identification.txt"
    ).let {
        storage.readText(it)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "readIdentification(): visitorId = $visitorId, isNullOrBlank = ${it.isNullOrBlank()}" }
        )
    }

    /**
     * Unlike writeInternalLog, this write is not preceded by a createNewFileOnPath call. The
     * returned value is whatever writeText returns for the visitor's identification.txt.
     */
    override fun writeIdentification(visitorId: String, identification: String) = File(
        File(identificationDir, visitorId),
        "identification.txt"
    ).let {
        storage.writeText(it, identification)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeIdentification(): visitorId = $visitorId, success = $it" }
        )
    }

    // SDK SETTING KEY

    override fun readSdkSettingKey() = preferences.getString(SDK_SETTING_KEY)

    override fun writeSdkSettingKey(value: String) = preferences.putString(SDK_SETTING_KEY, value)

    // SDK SETTING SESSION CONFIGURATION STORAGE

    override fun readSdkSettingsSessionConfigurationStorage() = preferences.getString(
        SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE
    )

    override fun writeSdkSettingsSessionConfigurationStorage(value: String) = preferences.putString(
        SDK_SETTINGS_SESSION_CONFIGURATION_STORAGE,
        value
    )

    // SESSION IDS

    override fun findOldestSessionId(): String? = findOldestSubdirectory(sessionsDir)?.name

    /**
     * Lists the names of all entries directly in sessionsDir, files included, in the order
     * listFiles returns them. When listFiles returns null, for example because the folder is
     * missing, the result is an empty list.
     */
    override fun getSessionIds(): List<String> = sessionsDir.listFiles().let {
        if (it != null) {
            return@let it.map { file ->
                file.name
            }
        } else {
            return@let emptyList<String>()
        }
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "getSessionIds(): sessionIds = [${it.joinToString()}]" }
        )
    }

    /**
     * Removes sessions/<sessionId> with every record, frame and video inside it.
     */
    override fun deleteSession(sessionId: String) = let {
        File(
            sessionsDir,
            sessionId
        ).deleteRecursively()
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "deleteSession(): sessionId = $sessionId, success = $it" }
        )
    }

    // VIDEO FRAME

    override fun createVideoFile(
        sessionId: String,
        recordIndex: Int
    ) = getVideoFile(sessionId, recordIndex).createNewFileOnPath()

    /**
     * Only builds a path and checks nothing on disk. For example, sessionId "abc" and recordIndex
     * 2 give sessions/abc/records/2/video/video.mp4 under versionDir.
     */
    override fun getVideoFile(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            sessionsDir, sessionId
        ).let {
            File(
                it, "records"
            )
        }.let {
            File(
                it, "$recordIndex"
            )
        }.let {
            File(
                it, "video"
            )
        },
        "video.mp4"
    )

    /**
     * Returns the same video folder that holds video.mp4, config.txt and the numbered JPEG frames.
     */
    override fun getVideoImageDir(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir, sessionId
            ), "records"
        ), "$recordIndex"
    ).let {
        File(
            it, "video"
        )
    }

    /**
     * Removes only the .jpg frames from a record's video folder and leaves video.mp4 and
     * config.txt in place. A missing folder yields null from listFiles, so nothing is removed and
     * the result stays true.
     */
    override fun deleteAllVideoFrames(
        sessionId: String,
        recordIndex: Int
    ) = let {
        var success = true
        File(
            File(
                File(
                    sessionsDir,
                    sessionId
                ),
                "records"
            ),
            "$recordIndex"
        ).let {
            File(
                it,
                "video"
            )
        }.listFiles()?.forEach {
            if (it.name.endsWith(".jpg")) {
                try {
                    // The Boolean returned by delete is ignored. Only an exception thrown here
                    // sets success to false.
                    it.delete()
                } catch (e: Exception) {
                    Logger.privateD(
                        32768L,
                        "SessionRecordingStorage",
                        {
                            "deleteAllVideoFrames(): sessionId = $sessionId, recordIndex = $recordIndex" +
                                " - failed with Exception ${e.message}"
                        }
                    )
                    success = false
                }
            }
        }
        success
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "deleteAllVideoFrames(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }

    /**
     * Writes frame number frameIndex as <frameIndex>.jpg in the record's video folder, matching
     * the .jpg filter in deleteAllVideoFrames. It returns true when the stream was written and
     * closed without an IOException.
     */
    override fun writeVideoFrame(
        sessionId: String,
        recordIndex: Int,
        frameIndex: Int,
        frame: Bitmap
    ) = File(
        File(
            File(
                File(
                    sessionsDir,
                    sessionId
                ),
                "records"
            ),
            "$recordIndex"
        ),
        "video"
    ).let {
        File(
            it,
            "$frameIndex.jpg"
        ).apply {
            // createNewFileOnPath runs outside the try below, so an exception from it propagates
            // to the caller instead of turning into false.
            createNewFileOnPath()
        }
    }.let {
        try {
            // Compresses at JPEG quality 100. The return@let leaves the let block with true only
            // after compress returns; use closes the stream on that path, and compress's own
            // Boolean result is not checked.
            it.outputStream().use { outputStream ->
                frame.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    outputStream
                )
                return@let true
            }
        } catch (e: IOException) {
            // Only IOException is mapped to false. Any other exception from opening the stream or
            // compressing propagates to the caller.
            false
        }
    }.also {
        Logger.privateV(
            32768L,
            "SessionRecordingStorage",
            {
                "writeVideoFrame(): sessionId = $sessionId, recordIndex = $recordIndex, frameIndex = $frameIndex" +
                    ", success = $it, width: ${frame.width}, height: ${frame.height}"
            }
        )
    }

    // VIDEO CONFIG

    override fun readVideoConfig(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        // config.txt sits in the video folder next to the frames, and deleteAllVideoFrames leaves
        // it there because it is not a .jpg file.
        File(
            it,
            "video"
        ).let {
            File(
                it,
                "config.txt"
            )
        }
    }.let {
        storage.readText(it)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            {
                "readVideoConfig(): sessionId = $sessionId, recordIndex = $recordIndex" +
                    ", isNullOrBlank = ${it.isNullOrBlank()}"
            }
        )
    }

    override fun writeVideoConfig(
        sessionId: String,
        recordIndex: Int,
        config: String
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(
            it,
            "video"
        ).let {
            File(
                it,
                "config.txt"
            )
        }
    }.let {
        // The result is whatever writeText reports for config.txt, and the log repeats that value.
        storage.writeText(it, config)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeVideoConfig(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }

    // RECORDS

    override fun getRecordIndexes(sessionId: String): List<Int> = File(
        File(
            sessionsDir,
            sessionId
        ),
        "records"
    ).listFiles().let {
        // Each entry name is parsed with toInt, so any non-numeric file or folder under records
        // makes this throw NumberFormatException. The order follows listFiles and is not sorted.
        if (it != null) {
            return@let it.map { file ->
                file.name.toInt()
            }
        } else {
            return@let emptyList<Int>()
        }
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "getRecordIndexes(): recordIndexes = [${it.joinToString()}]" }
        )
    }

    /**
     * Removes one record folder with its record, metrics, wireframe and video subfolder, leaving
     * the session's other records intact.
     */
    override fun deleteRecord(
        sessionId: String,
        recordIndex: Int
    ) = let {
        File(
            File(
                File(
                    sessionsDir,
                    sessionId
                ),
                "records"
            ),
            "$recordIndex"
        ).deleteRecursively()
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "deleteRecord(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }

    override fun hasSessionData(sessionId: String): Boolean {
        val sessionIdFile = File(
            sessionsDir,
            sessionId
        )
        val recordsFile = File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        )

        // Because records lives inside the session folder, a session holding only an empty records
        // folder has a non-empty session folder. In that case sessionIdFileEmpty is false and the
        // method returns true.
        val sessionIdFileEmpty = sessionIdFile.listFiles().isNullOrEmpty()
        val recordsFileEmpty = recordsFile.listFiles().isNullOrEmpty()

        // The result is false only when the session directory and its records directory are both
        // empty or missing. listFiles returning null counts as empty.
        return (!(sessionIdFileEmpty && recordsFileEmpty)).also {
            Logger.privateD(
                32768L,
                "SessionRecordingStorage",
                { "hasSessionData(): sessionId = $sessionId, hasData = $it" }
            )
        }
    }

    /**
     * Checks only that video.mp4 exists. Its size or completeness is not inspected.
     */
    override fun isVideoFileAvailable(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                File(
                    sessionsDir,
                    sessionId
                ),
                "records"
            ),
            "$recordIndex"
        ), "video"
    ).let {
        File(it, "video.mp4")
    }.exists().also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "isVideoFileAvailable(): sessionId = $sessionId, recordIndex = $recordIndex, isAvailable = $it" }
        )
    }

    /**
     * Like the video check, this looks only at whether wireframe.txt exists in the record folder.
     */
    override fun isWireframeFileAvailable(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "wireframe.txt")
    }.exists().also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "isWireframeFileAvailable(): isAvailable = $it" }
        )
    }

    /**
     * record.txt, metrics.txt and wireframe.txt all sit directly in the record folder, one level
     * above the video subfolder.
     */
    override fun readRecord(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "record.txt")
    }.let {
        storage.readText(it)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            {
                "readRecord(): sessionId = $sessionId, recordIndex = $recordIndex" +
                    ", isNullOrBlank = ${it.isNullOrBlank()}"
            }
        )
    }

    /**
     * Reads metrics.txt through storage, and the log records only whether the text is blank.
     */
    override fun readMetrics(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "metrics.txt")
    }.let {
        storage.readText(it)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            {
                "readMetrics(): sessionId = $sessionId, recordIndex = $recordIndex" +
                    ", isNullOrBlank = ${it.isNullOrBlank()}"
            }
        )
    }

    /**
     * The wireframe is read as raw bytes despite the .txt name, matching writeWireframe's use of
     * writeBytes. The log records no content or size.
     */
    override fun readWireframe(
        sessionId: String,
        recordIndex: Int
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "wireframe.txt")
    }.let {
        storage.readBytes(it)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "getWireframeBytes(): sessionId = $sessionId, recordIndex = $recordIndex" }
        )
    }

    /**
     * Writes the record JSON to record.txt. The result is writeText's Boolean, which the log
     * repeats.
     */
    override fun writeRecord(
        sessionId: String,
        recordIndex: Int,
        recordJson: String
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "record.txt")
    }.let {
        storage.writeText(it, recordJson)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeRecord(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }

    override fun writeMetrics(
        sessionId: String,
        recordIndex: Int,
        metrics: String
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "metrics.txt")
    }.let {
        // The result is writeText's Boolean for metrics.txt, which the log repeats.
        storage.writeText(it, metrics)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeMetrics(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }

    /**
     * Stores the wireframe as raw bytes in wireframe.txt. isWireframeFileAvailable checks for this
     * file's existence, and readWireframe reads it back with readBytes.
     */
    override fun writeWireframe(
        sessionId: String,
        recordIndex: Int,
        wireframe: ByteArray
    ) = File(
        File(
            File(
                sessionsDir,
                sessionId
            ),
            "records"
        ),
        "$recordIndex"
    ).let {
        File(it, "wireframe.txt")
    }.let {
        storage.writeBytes(it, wireframe)
    }.also {
        Logger.privateD(
            32768L,
            "SessionRecordingStorage",
            { "writeWireframe(): sessionId = $sessionId, recordIndex = $recordIndex, success = $it" }
        )
    }
}
