/*
 * Persists per-session setup configurations as one JSON document in the session recording storage.
 * Every operation reloads the whole map, changes it, and writes it all back. Each public call
 * holds this instance's lock, so its read-modify-write cannot interleave with another call on the
 * same instance.
 */
package com.cyvazo

import com.cyvazo.sdk.common.utils.extensions.toJSONObject
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SessionConfigurationStorage(
        private val storage: ISessionRecordingStorage
) {

    /**
     * Private to this instance, so a second instance over the same storage is not serialised
     * against this one.
     */
    private val lock = ReentrantLock()

    private fun saveConfigurations(value: SerializableMap) {
        storage.writeSdkSettingsSessionConfigurationStorage(value.toJson().toString())
    }

    fun getConfiguration(sessionId: String): SetupConfiguration? = lock.withLock {
        val configurations = loadConfigurations()
        configurations[sessionId]
    }

    private fun loadConfigurations(): SerializableMap {
        // When nothing is stored or the text does not yield a JSON object, the chain produces null
        // and an empty map is used instead.
        val configurationStorage = storage.readSdkSettingsSessionConfigurationStorage()?.toJSONObject()?.let {
            SerializableMap.fromJson(it)
        }

        return (configurationStorage ?: SerializableMap())
    }

    fun getConfigurations(): SerializableMap = lock.withLock {
        loadConfigurations()
    }

    /**
     * Replaces the whole stored document rather than merging with what is already there.
     */
    fun setConfigurations(configurations: SerializableMap) = lock.withLock {
        saveConfigurations(configurations)
    }

    /**
     * Removing a missing id still rewrites the stored document unchanged.
     */
    fun removeConfiguration(sessionId: String) = lock.withLock {
        val configurations = loadConfigurations()
        configurations.remove(sessionId)
        saveConfigurations(configurations)
    }

    /**
     * An existing entry for the same session id is replaced.
     */
    fun putConfiguration(sessionId: String, config: SetupConfiguration) = lock.withLock {
        val configurations = loadConfigurations()
        configurations.put(sessionId, config)
        saveConfigurations(configurations)
    }

}
