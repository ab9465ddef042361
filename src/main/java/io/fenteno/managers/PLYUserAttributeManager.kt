/*
 * Keeps an in-memory list of typed user attributes keyed by string and mirrors it to a JSON file
 * in the app's cache folder. The public setters all go through saveAttribute, which replaces any
 * entry with the same key and then schedules a background write in saveAttributes. That write
 * waits up to about three seconds for retrieveAttributes to finish loading the file, so a file
 * that has not been read yet is not overwritten. Loading turns each stored JSON primitive back
 * into a Date, Instant, String, Boolean, Int or Float, based on the simple class name saved beside
 * it. attributeList is the shared state, and most access to it holds its monitor.
 */
package io.fenteno.managers

import android.os.Build
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int

/**
 * Uses a SupervisorJob, so one failed child coroutine does not cancel the others.
 */
object PLYUserAttributeManager : PLYCoroutineScope {

    private const val FILE_NAME = "user_attributes.json"

    /**
     * Becomes true when retrieveAttributes ends by any path, or when a pending save stops waiting.
     * Saves poll it before writing.
     */
    internal var fileRead = false

    /**
     * Holds the pending write. Each new save cancels it, so only the newest snapshot reaches the
     * file.
     */
    private var saveJob: Job? = null

    override val job: CompletableJob = SupervisorJob()

    /**
     * type is the simple class name of the value's runtime class, so an Int is stored as "Integer"
     * and a Float as "Float".
     */
    data class UserAttribute(val key: String, val value: Any, val type: String)

    @Serializable
    data class UserAttributeJson(val key: String, val value: JsonPrimitive?, val type: String)

    private val attributeList = mutableListOf<UserAttribute>()

    /**
     * Resolved once, on first use, from whatever context PLYManager holds at that moment.
     */
    internal val folder: File by lazy { File(PLYManager.safeContext?.cacheDir, "fenteno") }

    /**
     * Returns the live list without locking or copying. attributes() returns a locked snapshot
     * instead.
     */
    internal val attributes: List<UserAttribute> get() = attributeList

    init {
        // Runs on IO the first time the object is touched. It does nothing if PLYManager is not
        // initialized yet, and failures are only logged.
        fentenoScope.launch(Dispatchers.IO) {
            try {
                if (PLYManager.isInitialized.not()) return@launch

                if (folder.exists().not()) {
                    folder.mkdirs()
                }

                if (hasFile().not()) {
                    val file = File(folder, FILE_NAME)
                    file.createNewFile()
                }
            } catch (t: Throwable) {
                PLYLogger.log(
                    t.message ?: "Creating $FILE_NAME in $folder failed",
                    t,
                    LogLevel.INFO
                )
            }
        }
    }

    internal fun hasFile(): Boolean {
        // folder.list() returns null when the folder is missing or unreadable, and that counts as
        // no file.
        return folder.list()?.contains(FILE_NAME) ?: false
    }

    /**
     * Maps by the saved type name. For example, type "Integer" with value 42 gives the Int 42
     * through .int. A null value gives null, and readFromFile then drops that entry.
     */
    private fun retrieveProperAttributeValue(userAttributeJson: UserAttributeJson): Any? {
        return when {
            userAttributeJson.type == Date::class.java.simpleName -> {
                val jsonPrimitive = userAttributeJson.value
                if (jsonPrimitive != null && jsonPrimitive.isString) {
                    // A Date string that does not parse keeps the raw JsonPrimitive as the value.
                    jsonPrimitive.content.toDate() ?: jsonPrimitive
                } else {
                    jsonPrimitive
                }
            }
            userAttributeJson.type == String::class.java.simpleName -> userAttributeJson.value?.content
            userAttributeJson.type == Boolean::class.javaObjectType.simpleName -> userAttributeJson.value?.boolean
            userAttributeJson.type == Int::class.javaObjectType.simpleName -> userAttributeJson.value?.int
            userAttributeJson.type == Float::class.javaObjectType.simpleName -> userAttributeJson.value?.float
            else -> {
                val jsonPrimitive = userAttributeJson.value
                // An Instant is rebuilt only on API 26 and up, and a string that fails to parse
                // stays a plain string. Any other type comes back as the primitive's string
                // content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && userAttributeJson.type == Instant::class.java.simpleName && jsonPrimitive != null && jsonPrimitive.isString) {
                    try {
                        Instant.parse(jsonPrimitive.content)
                    } catch (t: Throwable) {
                        jsonPrimitive.content
                    }
                } else {
                    jsonPrimitive?.content
                }
            }
        }
    }

    internal fun saveInFile(fileOutputStream: FileOutputStream) {
        // Builds and encodes the snapshot while holding the lock. The nested attributes() call
        // enters the same monitor, and that works because synchronized is reentrant.
        synchronized(attributeList) {
            val attributes = attributes().map { attribute ->
                val newValue: JsonPrimitive? = when(val value = attribute.value) {
                    is Date -> JsonPrimitive(value.toISO8601())
                    is String -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    is Int -> JsonPrimitive(value)
                    is Float -> JsonPrimitive(value)
                    else -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
                            JsonPrimitive(value.toString())
                        } else {
                            null
                        }
                    }
                }
                UserAttributeJson(attribute.key, newValue, attribute.type)
            }

            try {
                // Encoding errors are logged and never reach the caller.
                PLYJsonProvider.json.encodeToStream(attributes, fileOutputStream)
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Saving user attributes failed", t, LogLevel.ERROR)
            }
        }
    }

    /**
     * All saved attributes.
     */
    fun all(): Map<String, Any> = synchronized(attributeList) {
        // Keys are unique, because saveAttribute clears a key before adding it.
        attributes().associate { it.key to it.value }
    }

    internal fun attributes(): List<UserAttribute> = synchronized(attributeList) {
        try {
            // Returns a copy, so callers can iterate without holding the lock.
            attributeList.toList()
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Retrieving user attributes failed", t, LogLevel.INFO)
            emptyList()
        }
    }

    /**
     * Clear a saved attribute
     * @param key key of your attribute
     */
    fun clear(key: String) {
        synchronized(attributeList) {
            val removed = try {
                // removeAll is true only if something was removed, so a write is scheduled only
                // then.
                attributeList.removeAll { it.key == key }
            } catch (t: Throwable) {
                PLYLogger.internalLog(
                    t.message ?: "Clearing user attribute $key failed",
                    t,
                    LogLevel.INFO
                )
                false
            }
            if (removed) {
                saveAttributes()
            }
        }
    }

    /**
     * Clear all attributes
     */
    fun clearAll() {
        synchronized(attributeList) {
            attributeList.clear()
            // Always schedules a write, even when the list was already empty, which leaves an
            // empty JSON array in the file.
            saveAttributes()
        }
    }

    internal fun close() {
        job.cancel()
    }

    /**
     * Retrieve the value for the given key
     * @param key String
     * @return corresponding value or null if not found
     */
    fun get(key: String): Any? {
        return synchronized(attributeList) {
            // A Double value is returned as a Float, so 1.5 becomes 1.5f.
            when (val value = attributes().find { it.key == key }?.value) {
                is Double -> value.toFloat()
                else -> value
            }
        }
    }

    internal fun readFromFile(it: FileInputStream?) {

        // A null stream, or a blank file at 210, leaves the list unchanged. A parse failure logs
        // the error and adds nothing.
        if (it == null) return

        val list = try {
            val json = String(it.readBytes())
            if (json.isBlank()) return
            PLYJsonProvider.json.decodeFromString(
                ListSerializer(UserAttributeJson.serializer()),
                json
            )
        } catch (t: Throwable) {
            PLYLogger.log("Reading user attributes failed", t, LogLevel.ERROR)
            listOf<UserAttributeJson>()
        }

        synchronized(attributeList) {
            // Keys already in memory take precedence over the file, so set() calls made before the
            // file was read survive the load.
            attributeList += list.filter { jsonAttribute ->
                attributes().none { it.key == jsonAttribute.key }
            }.mapNotNull {
                retrieveProperAttributeValue(it)?.let { value ->
                    UserAttribute(it.key, value, it.type)
                }
            }
        }
    }

    /**
     * Retrieve saved user attributes in the file
     */
    internal suspend fun retrieveAttributes() {
        // fileRead is set on every path, including a read error, so any save waiting in
        // saveAttributes can go ahead.
        withContext(Dispatchers.IO) {
            if (this@PLYUserAttributeManager.hasFile().not()) {
                fileRead = true
                return@withContext
            }

            try {
                val file = File(this@PLYUserAttributeManager.folder, FILE_NAME)
                FileInputStream(file).use { readFromFile(it) }
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Read user attributes failed", t, LogLevel.INFO)
            } finally {
                fileRead = true
            }
        }
    }

    internal fun saveAttribute(key: String, value: Any) = synchronized(attributeList) {
        // Calls are ignored until PLYManager is initialized. A blank key is cleared but not added
        // again.
        if (PLYManager.isInitialized.not()) return@synchronized
        // clear may schedule its own save. The saveAttributes call below cancels that save and
        // replaces it.
        clear(key)
        if (key.isNotBlank() && attributes().any { it.key == key }.not()) {
            PLYLogger.internalLog("Save attribute $key $value as ${value::class.java.simpleName}")
            attributeList.add(
                UserAttribute(
                    key,
                    value,
                    value::class.java.simpleName
                )
            )
            saveAttributes()
        }

    }

    internal fun saveAttributes() {
        // Cancelling first debounces bursts of set() calls into one write.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            // try to read file to avoid erasing the file if it was not already read
            // will wait for 3 seconds before trying
            var counter = 0
            // Polls once per second. When counter reaches 3, after about three seconds, it stops
            // waiting and marks the file as read, so later saves do not wait again.
            while (fileRead.not()) {
                delay(1000)
                if (++counter >= 3) { // 3 seconds
                    fileRead = true
                    break
                }
            }

            // Skips the write if this job was cancelled by a newer save once the wait is over.
            if(isActive.not()) return@launch

            try {
                synchronized(attributeList) {
                    // FileOutputStream truncates the file first. Holding the lock keeps the list
                    // from changing while it is written.
                    FileOutputStream(File(this@PLYUserAttributeManager.folder, FILE_NAME)).use {
                        saveInFile(it)
                    }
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

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is a String.
     */
    fun set(key: String, value: String) {
        // Each overload passes its value unchanged, so the runtime class name of the value becomes
        // the stored type.
        saveAttribute(key, value)
    }

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is an Integer.
     */
    fun set(key: String, value: Int) {
        saveAttribute(key, value)
    }

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is a Float.
     */
    fun set(key: String, value: Float) {
        saveAttribute(key, value)
    }

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is a Boolean.
     */
    fun set(key: String, value: Boolean) {
        saveAttribute(key, value)
    }

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is a Date.
     */
    fun set(key: String, value: Date) {
        saveAttribute(key, value)
    }

    /**
     * Set a user attribute with key, value.
     *
     * @param key is a String.
     * @param value is an Instant.
     */
    fun set(key: String, value: Instant) {
        // An Instant is saved as its ISO string only on API 26 and up. On older versions its value
        // is written as null and dropped on the next load.
        saveAttribute(key, value)
    }


}
