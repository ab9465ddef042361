package com.cyvazo.sdk.common.job

import com.cyvazo.sdk.storage.ISessionRecordingStorage
import org.json.JSONObject

/**
 * Job ids by key (a session's or a record's), kept in the preferences so that a job can be found
 * again (and cancelled) after a restart. Ids are numbered from 1; the internal log job has its own.
 */
internal class JobIdStorage private constructor(private val storage: ISessionRecordingStorage) {

    data class Entry(val key: String, val jobId: Int)

    private val table = LinkedHashMap<String, Int>()
    private var lastNumber = storage.readJobIdTableLastNumber() ?: 0

    init {
        storage.readJobIdTable()?.let { json ->
            val obj = JSONObject(json)
            obj.keys().forEach { table[it] = obj.getInt(it) }
        }
    }

    @Synchronized
    fun getOrCreateId(key: String): Entry {
        val id = table[key] ?: (++lastNumber).also {
            table[key] = it
            save()
        }
        return Entry(key, id)
    }

    @Synchronized
    fun getAllWithPrefix(prefix: String): List<Entry> =
        table.filterKeys { it.startsWith(prefix) }.map { Entry(it.key, it.value) }

    @Synchronized
    fun delete(key: String) {
        if (table.remove(key) != null) save()
    }

    private fun save() {
        storage.writeJobIdTable(JSONObject(table as Map<*, *>).toString())
        storage.writeJobIdTableLastNumber(lastNumber)
    }

    companion object {
        fun init(storage: ISessionRecordingStorage) = JobIdStorage(storage)
    }
}
