/*
 * Keeps typed values in a map that is locked on every access. The constructor loads them from the
 * cache's bytes as UTF-8 JSON. Getters and putters touch only memory, and commit writes the whole
 * map back as JSON. A change made without a later commit never reaches the cache.
 */
package com.cyvazo.sdk.common.storage.preferences

import com.cyvazo.sdk.common.storage.BooleanValue
import com.cyvazo.sdk.common.storage.IntValue
import com.cyvazo.sdk.common.storage.LongValue
import com.cyvazo.sdk.common.storage.StorageValue
import com.cyvazo.sdk.common.storage.StringMapValue
import com.cyvazo.sdk.common.storage.StringValue
import com.cyvazo.sdk.common.storage.cache.ISimplePermanentCache
import com.cyvazo.sdk.common.storage.fromJson
import com.cyvazo.sdk.common.storage.toJson

/**
 * Key-value preferences held in memory and written to their cache (a file, encrypted where the
 * file manager encrypts) on commit.
 */
internal class Preferences(private val cache: ISimplePermanentCache) {

    private val values = HashMap<String, StorageValue>()

    init {
        cache.readBytes()?.takeIf { it.isNotEmpty() }?.let {
            try {
                fromJson(it.toString(Charsets.UTF_8), values)
            } catch (e: Exception) {
                values.clear()
            }
        }
    }

    /**
     * A value stored under another type reads as null. For example, getInt returns null for a key
     * written with putLong.
     */
    fun getString(key: String): String? = synchronized(values) { (values[key] as? StringValue)?.value }
    fun getInt(key: String): Int? = synchronized(values) { (values[key] as? IntValue)?.value }
    fun getLong(key: String): Long? = synchronized(values) { (values[key] as? LongValue)?.value }
    fun getBoolean(key: String): Boolean? = synchronized(values) { (values[key] as? BooleanValue)?.value }
    fun getStringMap(key: String): Map<String, String>? = synchronized(values) { (values[key] as? StringMapValue)?.value }

    fun putString(key: String, value: String) = put(key, StringValue(value))
    fun putInt(key: String, value: Int) = put(key, IntValue(value))
    fun putLong(key: String, value: Long) = put(key, LongValue(value))
    fun putBoolean(key: String, value: Boolean) = put(key, BooleanValue(value))
    fun putStringMap(key: String, value: Map<String, String>) = put(key, StringMapValue(value))

    fun remove(key: String) {
        synchronized(values) { values.remove(key) }
    }

    fun commit() {
        val json = synchronized(values) { toJson(values) }
        // The JSON is built under the lock but written outside it, so the writes of two concurrent
        // commits may reach the cache in either order.
        cache.writeBytes(json.toByteArray())
    }

    private fun put(key: String, value: StorageValue) {
        synchronized(values) { values[key] = value }
    }
}
