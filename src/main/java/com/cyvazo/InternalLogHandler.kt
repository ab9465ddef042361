/*
 * Collects entries emitted through Logger in a buffer and writes them to session storage in
 * batches. Entries arrive through a listener registered at construction, and each fifth buffered
 * entry triggers a write followed by a clear. Settle and crash callbacks from getRenderingSettings
 * also write out whatever is buffered. The first write into a missing log file carries device,
 * system and display properties, and later writes go to the existing file. A key change schedules
 * the upload job unless it is already scheduled, and internalLog reads the stored text back as a
 * closed array.
 */
package com.cyvazo

import com.cyvazo.sdk.common.job.IJobManager
import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

internal class InternalLogHandler(
        private val storage: ISessionRecordingStorage,
        private val metadataUtil: DeviceInfoSource,
        private val displayUtil: IDisplayUtil,
        private val systemStatsUtil: ConfigReader,
        private val jobManager: IJobManager,
        configurationHandler: ConfigurationHandler
) : RenderingSettingsProvider {

    /**
     * Additions and the limit-triggered write-and-clear lock on this list, so the size check and
     * the clear happen as one step.
     */
    private val logs = CopyOnWriteArrayList<InternalLog>()

    init {
        configurationHandler.listeners.add(object : SessionListener {

            // The upload job is built from the handler's current writer host and the new key, and
            // it is scheduled at most once while a previous one is still pending.
            override fun onKeyChanged(key: String) {
                // 2147483646 is the id of the internal log upload job
                if (!jobManager.isJobScheduled(2147483646)) {
                    Logger.d(8388608L, Tag, ScheduleLogJobMessage)
                    jobManager.scheduleJob(UploadInternalLogJobType(ProjectConfig(configurationHandler.writerHost, key)))
                } else {
                    Logger.d(8388608L, Tag, AlreadyScheduledMessage)
                }
            }
        })
        registerInternalLogListener()
    }

    override fun getProjectKey(): String {
        // Falls back to an empty string for classes that have no canonical name.
        return javaClass.canonicalName ?: ""
    }

    fun deleteLogs() {
        Logger.d(8388608L, Tag, DeleteAllMessage)
        storage.deleteInternalLog()
    }

    override fun getRenderingSettings(): HandlerData {
        return object : HandlerData {

            override fun onApplicationSettled() {
                writeInternalLogs(WriteCause.APPLICATION_CLOSED)
            }

            override fun onApplicationCrash(cause: Throwable) {
                writeInternalLogs(WriteCause.APPLICATION_CRASHED)
            }
        }
    }

    val internalLog: String?
        get() = storage.readInternalLog()?.let { InternalLogSerializer.closeArray(it) }

    fun addInternalLog(internalLog: InternalLog) {
        Logger.v(8388608L, Tag, AddLogMessage(internalLog))
        synchronized(logs) {
            logs += internalLog
            // For example, with four entries buffered, the fifth makes the size 5, so all five are
            // written and the buffer is emptied. At most four entries wait between batches.
            if (logs.size >= 5) {
                writeInternalLogs(cause = WriteCause.LOG_LIMIT)
                logs.clear()
            }
        }
    }

    private fun writeInternalLogs(cause: WriteCause) {
        Logger.privateD(8388608L, Tag, WriteCauseMessage(cause))
        // This is checked before writing, because the write itself creates the file. Properties
        // are attached only to a new file, and the second argument to writeInternalLog is true
        // only when the file already existed.
        val isNewLogFile = !storage.isInternalLogFileAvailable()
        val internalProps = if (isNewLogFile) {
            InternalProps(
                    metadataUtil,
                    systemStatsUtil,
                    displayUtil
            )
        } else null

        if (logs.isNotEmpty()) {
            if (!storage.isInternalLogStorageFull()) {
                Logger.d(8388608L, Tag, WritingLogsMessage)
                storage.writeInternalLog(
                        InternalLogSerializer.serialize(logs, internalProps),
                        !isNewLogFile
                )
            } else {
                // When storage is full, nothing is written and the stored log is deleted; this
                // method leaves the buffer as it is.
                Logger.w(8388608L, Tag, NoSpaceMessage)
                storage.deleteInternalLog()
            }
        } else {
            Logger.privateI(8388608L, Tag, EmptyLogsMessage)
        }
    }

    private fun registerInternalLogListener() {
        Logger.internalLogListeners.add(object : Logger.InternalLogListener {

            override fun onLog(
                    severity: Int,
                    id: String,
                    key: String,
                    message: String,
                    data: JSONObject?,
                    tags: Map<String, String>?
            ) {
                // Every event delivered to Logger's internal listeners becomes an InternalLog and
                // goes through the same batching as direct calls.
                addInternalLog(InternalLog(severity, id, key, message, data, tags))
            }
        })
    }

    /**
     * The message text appears only in the debug line logged at the start of writeInternalLogs.
     */
    enum class WriteCause(val message: String) {
        LOG_LIMIT("log limit exceeded"),
        APPLICATION_CLOSED("application closed"),
        APPLICATION_CRASHED("application crashed")
    }

    companion object {

        private const val Tag = "InternalLogHandler"
    }

    private object NoSpaceMessage : () -> String {

        override fun invoke() = "writeInternalLogs() not enough space to write internal logs!"
    }

    private object EmptyLogsMessage : () -> String {

        override fun invoke() = "writeInternalLogs() called with empty internalLogs list -> skipping"
    }

    private object WritingLogsMessage : () -> String {

        override fun invoke() = "writeInternalLogs() writing logs to storage."
    }

    private class WriteCauseMessage(private val writeCause: WriteCause) : () -> String {

        override fun invoke() = "writeInternalLogs() called with: writeCause = ${writeCause.message}"
    }

    private object DeleteAllMessage : () -> String {

        override fun invoke() = "deleteAll() called"
    }

    private class AddLogMessage(private val internalLog: InternalLog) : () -> String {

        override fun invoke() = "addInternalLog() called with: internalLog = ${internalLog.describeInternalLog()}"
    }

    private object AlreadyScheduledMessage : () -> String {

        override fun invoke() = "onSetup() Internal log job already scheduled."
    }

    private object ScheduleLogJobMessage : () -> String {

        override fun invoke() = "onSetup() scheduling Internal log job!"
    }
}
