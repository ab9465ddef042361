/*
 * Keeps the user's active subscriptions in memory and mirrors them to a JSON file under the app
 * cache directory. On first access, the object creates the folder and an empty file in the
 * background. load reads the file into the in-memory list, set replaces that list, pushes it to
 * the session manager and schedules save, and subscriptions hands out a copy. Saves run on this
 * object's own SupervisorJob scope, so close stops any further saves.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.getCurrentDate
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

internal object PLYActiveSubscriptionsStorage : PLYCoroutineScope {

    /**
     * Null until load finds decodable data or set is called; until then subscriptions() returns
     * null.
     */
    private var subscriptions: MutableList<PLYSubscriptionData>? = null
    override val job = SupervisorJob()
    internal var fileRead = false

    private const val FILE_NAME = "user_active_subscriptions.json"

    private var saveJob: Job? = null

    init {
        fentenoScope.launch(Dispatchers.IO) {
            if (!PLYManager.isInitialized) return@launch

            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
            } catch (e: Throwable) {
                PLYLogger.log(e.message ?: "Creating $FILE_NAME in $folder failed", e, LogLevel.INFO)
            }
        }
    }

    private val folder by lazy {
        File(PLYManager.safeContext?.cacheDir, "fenteno")
    }

    /**
     * folder.list() is null when the folder is missing or is not a directory, and that counts as
     * no file.
     */
    private fun hasFile() = folder.list()?.asList()?.contains(FILE_NAME) == true

    private suspend fun readFromFile(stream: FileInputStream?) {
        if (stream == null) return
        var data: List<PLYSubscriptionData>? = null
        try {
            val jsonString = stream.readBytes().decodeToString()
            // A blank file, such as the one just created by init, leaves the current list
            // untouched.
            if (jsonString.isBlank()) return
            data = PLYJsonProvider.json.decodeFromString(ListSerializer(PLYSubscriptionData.serializer()), jsonString)
        } catch (t: Throwable) {
            PLYLogger.e("Error retrieving user subscriptions from cache", t)
        }
        data?.let {
            subscriptions = mutableListOf()
            subscriptions?.addAll(it)
        }
    }

    @Synchronized
    private fun saveInFile(stream: FileOutputStream) {
        // Save purchases in cache
        try {
            // Opening the output stream has already truncated the file, so a null list leaves it
            // empty, and readFromFile later treats an empty file as no data.
            subscriptions?.let {
                PLYJsonProvider.json.encodeToStream(it, stream)
            }
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Saving user subscriptions failed", t, LogLevel.ERROR)
        }
    }

    internal fun close() {
        job.cancel()
    }

    internal suspend fun load() = withContext(Dispatchers.IO) {
        // With no file, the method returns before the try block, so fileRead stays false.
        if (!hasFile()) return@withContext

        try {
            File(folder, FILE_NAME).inputStream().use { stream ->
                readFromFile(stream)
            }
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Read user purchases failed", t, LogLevel.INFO)
        } finally {
            fileRead = true
        }
    }

    internal fun save() = with(this) {
        // Only the latest save is meant to proceed, so the earlier job is cancelled. A write
        // already inside saveInFile is not interrupted, because that call does not suspend.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            if (!isActive) return@launch

            try {
                File(folder, FILE_NAME).outputStream().use { stream ->
                    saveInFile(stream)
                }
            } catch (t: Throwable) {
                PLYLogger.internalLog(
                    t.message ?: "Creating $FILE_NAME in $folder failed",
                    t,
                    LogLevel.ERROR
                )
            }
        }
    }

    fun set(new: List<PLYSubscriptionData>) {
        subscriptions?.clear()
        subscriptions = mutableListOf()
        subscriptions?.addAll(new)
        PLYSessionManager.updateStorage(new)
        save()
        // Any sandbox entry clears the last-call date; otherwise, including for an empty list, it
        // is set to the current date.
        if (new.any { it.data.environment == PLYEnvironment.SANDBOX }) {
            PLYManager.storage.lastCallSubscription = null
        } else {
            PLYManager.storage.lastCallSubscription = getCurrentDate()
        }
    }

    internal fun subscriptions() = subscriptions?.toList()

}
