package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.storage.ISessionRecordingStorage
import org.json.JSONObject

/**
 * The visitor (the app's user as the SDK knows them) and their identification: the user's
 * identifier and properties, stored per visitor under the SDK's folder. A new visitor starts with
 * a new id and no identification.
 */
internal class DeviceIdentifier(private val storage: ISessionRecordingStorage) {

    var visitorId: String = storage.readLastVisitorId() ?: newVisitorId()
        private set

    var userIdentifier: String? = null
        set(value) {
            field = value
            persist()
        }

    var userProperties: Properties = Properties(Properties.Scope.INTERNAL_USER)
        private set

    init {
        load()
    }

    fun getId(): String = visitorId

    /**
     * The stored identification of [visitorId] (the current visitor's as it is now).
     */
    fun identificationOf(visitorId: String): Identification? =
        if (visitorId == this.visitorId) {
            Identification(userIdentifier, userProperties)
        } else {
            storage.readIdentification(visitorId)?.takeIf { it.isNotBlank() }?.let { Identification.fromJson(JSONObject(it)) }
        }

    fun persist() {
        storage.writeIdentification(visitorId, Identification(userIdentifier, userProperties).toJson().toString())
    }

    /**
     * Starts a new visitor; the identification of the old one stays stored for its sessions. The
     * properties are emptied in place, since the user API holds this object, and before the
     * identifier, whose setter stores the new visitor's identification.
     */
    fun openNewVisitor() {
        persist()
        visitorId = newVisitorId()
        userProperties.map.clear()
        userIdentifier = null
    }

    private fun load() {
        storage.readIdentification(visitorId)?.takeIf { it.isNotBlank() }?.let { Identification.fromJson(JSONObject(it)) }?.let {
            // The properties come first: the identifier's setter stores both.
            it.properties?.let { properties -> userProperties = properties }
            userIdentifier = it.userId
        }
    }

    private fun newVisitorId(): String = IdGenerator.generateId().also { storage.writeLastVisitorId(it) }

    companion object {
        fun create(identifier: DeviceIdentifier) = identifier
    }
}
