package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.encodeToStream

/**
 * Manages the persistent caching of user purchases using file operations.
 * This object handles writing and reading purchase data to/from the device's
 * application cache directory. It uses Kotlin Coroutines for background I/O.
 */
internal object PLYPurchasesStorage : PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    // Internal mutable list to hold the cached plans
    internal val purchases = mutableListOf<PLYPlan>()

    // Directory where the purchase file is stored
    private val folder: File by lazy {
        // With no context the parent is null, and the path becomes the relative "fenteno".
        File(PLYManager.safeContext?.cacheDir, "fenteno")
    }

    // Filename for the purchases JSON file
    private const val FILE_NAME = "user_purchases.json"

    // Job used to manage debounced save operations
    private var saveJob: Job? = null

    // Flag to track if the initial file read is complete
    private var fileRead = false

    init {
        // Initializes the cache directory structure upon object creation
        fentenoScope.launch(Dispatchers.IO) {
            // Before initialization nothing is created. load() then finds no file and returns
            // early.
            if (!PLYManager.isInitialized) return@launch

            try {
                // Ensure the folder exists
                if (!folder.exists())
                        folder.mkdirs()

                // Create the core file if it doesn't exist
                if (!hasFile())
                    File(folder, FILE_NAME).createNewFile()

            } catch (e: Throwable) {
                val message = e.message ?: "Creating $FILE_NAME in $folder failed"
                PLYLogger.log(message, e, LogLevel.INFO)
            }
        }
    }

    /**
     * Checks if the purchases file exists in the cache folder.
     * @return true if the file exists, false otherwise.
     */
    private fun hasFile(): Boolean {
        // list() returns null when the folder is missing or cannot be listed, and that counts as
        // no file.
        return folder.list()?.toList()?.contains(FILE_NAME) == true
    }

    /**
     * Asynchronously loads the purchases data from the file into memory.
     * Returns early, without marking the file as read, if the file does not exist.
     */
    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            // Returning here leaves fileRead false, so the next save waits the full 15 seconds.
            if (!hasFile()) return@withContext

            try {
                FileInputStream(File(folder, FILE_NAME)).use { inputStream ->
                    readFromFile(inputStream)
                }
            } catch (e: Throwable) {
                val message = e.message ?: "Read user purchases failed"
                PLYLogger.internalLog(message, e, LogLevel.INFO)
            } finally {
                // This is set even when reading fails, so pending saves stop waiting.
                fileRead = true
            }
        }
    }

    /**
     * Triggers a debounced save operation to persist the current plan list to the file.
     * This prevents excessive file I/O if called rapidly.
     */
    internal fun save() {
        // Only the latest call writes. A save that is still waiting is cancelled.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            var i = 0

            // Waits until the file is read or times out after 3 attempts (15 seconds)
            while (!fileRead) {
                // The loop polls every 5 seconds. After the third poll, at 15 seconds, it sets
                // fileRead itself, so later saves skip the wait.
                delay(5000)
                i++
                if (i >= 3) fileRead = true
            }

            if (!isActive) return@launch

            try {
                // FileOutputStream truncates the file, so each save replaces the whole list.
                FileOutputStream(File(folder, FILE_NAME)).use { outputStream ->
                    saveInFile(outputStream)
                }
            } catch (e: Throwable) {
                val message = e.message ?: "Creating $FILE_NAME in $folder failed"
                PLYLogger.internalLog(message, e, LogLevel.ERROR)
            }
        }
    }

    /**
     * Reads the JSON content from the file, decodes the vendor IDs, and updates the in-memory cache
     * with the plans found for them.
     */
    private suspend fun readFromFile(inputStream: FileInputStream?) {
        if (inputStream == null) return
        val planIds: List<String> = try {
            inputStream.readBytes().toString(Charsets.UTF_8).let {
                PLYJsonProvider.json.decodeFromString(ListSerializer(String.serializer()), it)
            }
        } catch (e: Throwable) {
            val message = e.message ?: "Read purchases from storage failed"
            PLYLogger.internalLog(message, e, LogLevel.ERROR)
            // Corrupt content loads as no purchases and does not fail load().
            listOf()
        }

        // IDs with no matching plan are dropped. Results are appended to the list already in
        // memory.
        val plans = planIds.mapNotNull { Fenteno.plan(it) }
        purchases.addAll(plans)
    }

    /**
     * Writes the current list of plan vendor IDs to the file in JSON format.
     * The operation is thread-safe due to the @Synchronized annotation.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Synchronized
    private fun saveInFile(outputStream: FileOutputStream) {
        try {
            val json = PLYJsonProvider.json
            // Plans without a vendorId are not written, so they are missing after the next load.
            val plans = purchases.mapNotNull { it.vendorId }
            json.encodeToStream(plans, outputStream)
        } catch (e: Throwable) {
            val message = e.message ?: "Saving user purchases failed"
            PLYLogger.internalLog(message, e, LogLevel.ERROR)
        }
    }

    /**
     * Cancels the job of this scope, and with it all coroutines launched by the storage.
     */
    internal fun close() {
        // This also cancels a pending save. Coroutines launched later on this scope are cancelled
        // immediately.
        job.cancel()
    }

    /**
     * Updates the entire in-memory and file cache with the provided list of plans, then triggers a save.
     */
    fun set(new: List<PLYPlan>) {
        // Memory is replaced at once. The file follows after the debounced save.
        purchases.clear()
        purchases.addAll(new)
        save()
    }

    /**
     * Returns a static copy of the current in-memory list of user's purchases.
     */
    internal fun purchases(): List<PLYPlan> = purchases.toList()
}
