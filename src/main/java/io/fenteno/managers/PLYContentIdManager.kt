/*
 * Keeps an in-memory list of records that link a content id to either a store product id or a
 * purchase token, and mirrors that list to a JSON file in a cache subfolder. retrieve loads the
 * file on the IO dispatcher, but only while the list is empty. Each mutator changes the list under
 * the object's lock and then calls save, which schedules a debounced write of a snapshot. Lookups
 * share the same list and lock, so persisted records become visible only after retrieve has run.
 */
package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

@OptIn(ExperimentalSerializationApi::class)
internal object PLYContentIdManager : PLYCoroutineScope {

    override val job: CompletableJob = Job()

    private const val FILE_NAME = "content_ids.json"
    /**
     * Lazy, so the cache directory is read from PLYManager's context on first access rather than
     * when the object is created.
     */
    private val folder by lazy { File(PLYManager.safeContext?.cacheDir, "fenteno") }

    internal val list: MutableList<ContentIdStorage> = mutableListOf()

    // Pending delayed write; a new save cancels it
    private var saveJob: Job? = null

    /**
     * Runs once, when the object is first touched; it only prepares an empty file, and loading
     * happens in retrieve.
     */
    init {
        launch(Dispatchers.IO) {
            if (!PLYManager.isInitialized) return@launch

            try {
                if (!folder.exists()) folder.mkdirs()
                if (!hasFile()) File(folder, FILE_NAME).createNewFile()
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Creating $FILE_NAME in $folder failed", e, LogLevel.INFO)
            }
        }
    }

    /**
     * Gives false when the folder is missing, because list() then returns null and the comparison
     * with true fails.
     */
    private fun hasFile() = folder.list()?.toList()?.contains(FILE_NAME) == true

    /**
     * Copies the list under the lock, so saveInFile serializes a snapshot that later mutations
     * cannot change.
     */
    @Synchronized
    internal fun all(): List<ContentIdStorage> {
        return list.toList()
    }

    /**
     * Cancelling the parent job also cancels any delayed write still waiting in save.
     */
    internal fun close() {
        job.cancel()
    }

    @Synchronized
    private fun readFromFile(stream: FileInputStream?) {
        if (stream == null) return

        val newList = runCatching {
            val content = stream.readBytes().toString(Charsets.UTF_8)
            // This return leaves readFromFile itself, so an empty file leaves the list untouched.
            if (content.isEmpty()) return

            PLYJsonProvider.json.decodeFromString(ListSerializer(ContentIdStorage.serializer()), content)
        }.getOrElse {
            PLYLogger.internalLog(it.message ?: "Read content id failed", it, LogLevel.ERROR)
            listOf()
        }

        // Records added in memory before the load finished take precedence: file contents are
        // applied only to an empty list, and the empty list from a decode failure replaces
        // nothing.
        if (list.isNotEmpty()) return

        list.clear()
        list.addAll(newList)
    }

    private fun saveInFile(stream: FileOutputStream) {
        runCatching {
            PLYJsonProvider.json.encodeToStream(all(), stream)
        }.onFailure { PLYLogger.log(it.message ?: "Saving content ids failed", it, LogLevel.INFO) }
    }

    @Synchronized
    fun getForStoreProductId(productId: String): String? {
        return list.firstOrNull { it.storeProductId == productId }?.contentId
    }

    @Synchronized
    fun getForPurchaseToken(purchaseToken: String): String? {
        return list.firstOrNull { it.purchaseToken == purchaseToken }?.contentId
    }

    @Synchronized
    internal fun saveForStoreProductId(productId: String, contentId: String) {
        // Deduplicates on the product and content id pair, so one product may map to several
        // content ids; getForStoreProductId returns the earliest one added.
        if (list.any { it.storeProductId == productId && it.contentId == contentId }) return
        list.add(
            ContentIdStorage(
                storeProductId = productId,
                contentId = contentId,
                purchaseToken = null
            )
        )
        save()
    }

    @Synchronized
    internal fun saveForPurchaseToken(purchaseToken: String, contentId: String) {
        // Keyed on the token alone, so a later call with another content id for the same token is
        // ignored and the first mapping stays.
        if (list.any { it.purchaseToken == purchaseToken }) return
        list.add(
            ContentIdStorage(
                storeProductId = null,
                contentId = contentId,
                purchaseToken = purchaseToken
            )
        )
        save()
    }

    @Synchronized
    internal fun removeForPurchaseToken(purchaseToken: String) {
        // Removes only the first matching record.
        val index = list.indexOfFirst { it.purchaseToken == purchaseToken }
        if (index < 0) return
        list.removeAt(index)
        save()
    }

    @Synchronized
    internal fun removeForProduct(productId: String) {
        // Only the first record for this product goes, so if the product has several content ids,
        // the next one becomes the lookup result.
        val index = list.indexOfFirst { it.storeProductId == productId }
        if (index < 0) return
        list.removeAt(index)
        save()
    }

    internal suspend fun retrieve() {
        withContext(Dispatchers.IO) {
            // This emptiness check runs outside the lock; readFromFile checks again under the lock
            // before applying the file.
            if (hasFile() && list.isEmpty()) {
                try {
                    FileInputStream(File(folder, FILE_NAME)).use {
                        readFromFile(it)
                    }
                } catch (e: Exception) {
                    PLYLogger.internalLog(
                        e.message ?: "Read content ids failed",
                        e,
                        LogLevel.INFO
                    )
                }
            }
        }
    }

    internal fun save() {
        // Each call cancels the previous pending write, so a burst of changes within 5000 ms ends
        // in a single write 5 s after the last change.
        saveJob?.cancel()

        saveJob = launch(Dispatchers.IO) {
            delay(5000)
            if (!isActive) return@launch

            try {
                // Opening the stream truncates the file, so each write replaces the file with the
                // whole list.
                FileOutputStream(File(folder, FILE_NAME)).use {
                    saveInFile(it)
                }
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Creating $FILE_NAME in $folder failed", e, LogLevel.INFO)
            }
        }
    }

    /**
     * Serialized with snake_case keys; the save methods set exactly one of storeProductId and
     * purchaseToken, and both are nullable so decoding accepts either shape.
     */
    @Serializable
    data class ContentIdStorage(
        @SerialName("product_id")
        val storeProductId: String? = null,
        @SerialName("content_id")
        val contentId: String,
        @SerialName("purchase_token")
        val purchaseToken: String? = null
    )
}
