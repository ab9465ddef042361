/*
 * Keeps the SDK's persistent client state in one private SharedPreferences file and mirrors part
 * of it in memory: user ids, purchase tokens, tracked events, auto-import progress and device
 * descriptors. Values are loaded once in init, and after that reads use the in-memory fields while
 * writes go through property setters or save methods that update both memory and the file. Ids
 * that are missing from the file are generated as random UUIDs and stored on first request, so
 * they stay the same across launches until clear() empties the file. Pending and active purchase
 * tokens are not cached and are read from the file on every call.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import io.fenteno.common.urlEncode
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.views.getCurrentDate
import java.util.UUID

class PLYStorage(private val context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "io.fenteno.preferences"
        private const val KEY_TRACKED_EVENTS = "pref_tracked_events"
        private const val KEY_CLIENT_VERSION_CODE = "pref_client_version_code"
        private const val KEY_VENDOR_USER_ID = "pref_vendor_user_id"
        private const val KEY_PENDING_RECEIPTS = "pref_pending_receipts"
        private const val KEY_ACTIVE_TOKENS = "pref_active_tokens"
        private const val KEY_USER_PROPERTIES = "pref_user_properties"
        private const val KEY_ANONYMOUS_USER_ID = "pref_anonymous_user_id"
        private const val KEY_APP_INSTALLED_AT = "pref_app_installed_at"
        private const val KEY_AUTO_IMPORT_DONE = "pref_auto_import_done"
        private const val KEY_AUTO_IMPORT_RETRY_COUNT = "pref_auto_import_retry_count"
        private const val KEY_AUTO_IMPORT_RETRY_DATE = "pref_auto_import_retry_date"
        private const val KEY_CONTENT_IDS = "pref_content_ids"
        private const val KEY_LAST_CALL_SUBSCRIPTION = "pref_last_call_subscription"
        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_HAS_PURCHASED = "pref_has_purchased"
    }

    /**
     * Opened on first access rather than in the constructor; init touches it first, so the file is
     * opened when the object is built.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    var configuration = PLYConfiguration()

    var products: List<PLYProduct> = listOf()

    /**
     * Derived copy of vendorUserId that is recomputed on every save or load, so it should not be
     * assigned on its own.
     */
    var vendorUserIdEncoded: String? = null
    /**
     * Any assignment persists at once through saveVendorUserId(), including the assignment that
     * loadVendorUserId() makes while init runs.
     */
    var vendorUserId: String? = null
        set(value) {
            field = value
            saveVendorUserId()
        }

    var trackedEvents: MutableList<String>? = null

    private var _anonymousUserId: String? = null
    private var _deviceId: String? = null

    var appInstalledAt: String? = null

    lateinit var deviceVersion: String
    lateinit var deviceModel: String
    lateinit var deviceManufacturer: String
    lateinit var deviceOsName: String

    fun clear() {
        preferences.edit {
            clear()
        }
    }

    fun getClientVersionCode(): Long {
        return preferences.getLong(KEY_CLIENT_VERSION_CODE, 0L)
    }

    internal fun saveVendorUserId() {
        // An empty id is treated as no id: assigning "" reruns the setter with null, so the file
        // ends up holding null and the encoded copy is null too.
        if (vendorUserId?.isEmpty() == true) {
            vendorUserId = null
        }

        vendorUserIdEncoded = vendorUserId?.urlEncode()

        preferences.edit {
            putString(KEY_VENDOR_USER_ID, vendorUserId)
        }
    }

    private fun loadVendorUserId() {
        // Assigning through the setter also runs saveVendorUserId(), which writes the loaded value
        // back and computes the encoded copy.
        vendorUserId = preferences.getString(KEY_VENDOR_USER_ID, null)
        vendorUserIdEncoded = vendorUserId?.urlEncode()
    }

    fun savePendingToken(token: String) {
        // plus() builds a new set, so the set returned by getStringSet is never modified in place;
        // a token already in the set causes no write.
        val tokens = preferences.getStringSet(KEY_PENDING_RECEIPTS, setOf())
        if (tokens != null) {
            if (!tokens.contains(token)) {
                preferences.edit {
                    putStringSet(KEY_PENDING_RECEIPTS, tokens.plus(token))
                }
            }
        }
    }

    fun removePendingToken(token: String) {
        // minus() on a token that is not present leaves the set the same, but it is still written
        // back.
        val tokens = preferences.getStringSet(KEY_PENDING_RECEIPTS, setOf()) ?: setOf()
        preferences.edit {
            putStringSet(KEY_PENDING_RECEIPTS, tokens.minus(token))
        }
    }

    fun getPendingTokens(): List<String> {
        val tokens = preferences.getStringSet(KEY_PENDING_RECEIPTS, setOf()) ?: setOf()
        return tokens.toList()
    }

    /**
     * Replaces the whole stored set; duplicate tokens in the list collapse to one, and the order
     * is not kept.
     */
    fun saveActivePurchasesToken(tokens: List<String>) {
        preferences.edit {
            putStringSet(KEY_ACTIVE_TOKENS, tokens.toSet())
        }
    }

    fun getActiveTokens(): List<String> {
        val tokens = preferences.getStringSet(KEY_ACTIVE_TOKENS, setOf()) ?: setOf()
        return tokens.toList()
    }

    fun setClientVersionCode(versionCode: Long) {
        preferences.edit {
            putLong(KEY_CLIENT_VERSION_CODE, versionCode)
        }
    }

    /**
     * The first call reads the stored id or creates and persists a UUID; later calls return the
     * cached value without touching preferences.
     */
    fun getAnonymousUserId(): String {
        if (_anonymousUserId == null) {
            var storedId = preferences.getString(KEY_ANONYMOUS_USER_ID, null)
            if (storedId == null) {
                storedId = UUID.randomUUID().toString()
                preferences.edit {
                    putString(KEY_ANONYMOUS_USER_ID, storedId)
                }
            }
            _anonymousUserId = storedId
        }
        return _anonymousUserId!!
    }

    fun saveAppInstalledAt() {
        val now = getCurrentDate()
        // A blank date is kept as null, and putString with null removes the stored key.
        appInstalledAt = if (now.isBlank()) null else now
        preferences.edit {
            putString(KEY_APP_INSTALLED_AT, appInstalledAt)
        }
    }

    /**
     * This setter and the two after it write each change straight to preferences, so a caller only
     * needs to assign the property.
     */
    var autoImportDone: Boolean = false
        set(value) {
            field = value
            preferences.edit { putBoolean(KEY_AUTO_IMPORT_DONE, value) }
        }

    var autoImportRetryCount: Int = 0
        set(value) {
            field = value
            preferences.edit { putInt(KEY_AUTO_IMPORT_RETRY_COUNT, value) }
        }

    var autoImportRetryDate: String? = null
        set(value) {
            field = value
            preferences.edit { putString(KEY_AUTO_IMPORT_RETRY_DATE, value) }
        }

    /**
     * Works like getAnonymousUserId() but under its own key, so the two ids are generated
     * independently.
     */
    fun getDeviceId(): String {
        if (_deviceId == null) {
            var storedId = preferences.getString(KEY_DEVICE_ID, null)
            if (storedId == null) {
                storedId = UUID.randomUUID().toString()
                preferences.edit {
                    putString(KEY_DEVICE_ID, storedId)
                }
            }
            _deviceId = storedId
        }
        return _deviceId!!
    }

    fun saveUserAttribute(key: String, value: Any) {
        preferences.getStringSet(KEY_USER_PROPERTIES, setOf())
    }

    private var _hasPurchased: Boolean = false
        set(value) {
            field = value
            preferences.edit { putBoolean(KEY_HAS_PURCHASED, value) }
        }

    /**
     * Public view of _hasPurchased; setting it goes through the private setter, which persists the
     * flag.
     */
    var hasPurchased: Boolean
        get() = _hasPurchased
        set(value) {
            _hasPurchased = value
        }

    private var _lastCallSubscription: String? = null
        set(value) {
            field = value
            preferences.edit { putString(KEY_LAST_CALL_SUBSCRIPTION, value) }
        }

    /**
     * Like hasPurchased, it forwards to a private backing property whose setter writes the value
     * to preferences.
     */
    var lastCallSubscription: String?
        get() = _lastCallSubscription
        set(value) {
            _lastCallSubscription = value
        }

    fun saveTrackedEvents(events: List<String>?) {
        // A null list leaves both the in-memory list and the stored set unchanged.
        if (events == null) return
        // Memory keeps the order and duplicates of the list, but the file stores a set:
        // ["a","b","a"] stays three entries until the next launch, and then it loads as two
        // entries in an order that is not fixed.
        trackedEvents = events.toMutableList()
        preferences.edit {
            putStringSet(KEY_TRACKED_EVENTS, events.toSet())
        }
    }

    // Runs after all property initializers so the stored values are not overwritten by defaults
    init {
        loadVendorUserId()
        // Stays null when nothing was ever saved, which is different from an empty list that was
        // saved.
        trackedEvents = preferences.getStringSet(KEY_TRACKED_EVENTS, null)?.toMutableList()
        _hasPurchased = preferences.getBoolean(KEY_HAS_PURCHASED, false)
        appInstalledAt = preferences.getString(KEY_APP_INSTALLED_AT, null)
        // These assignments go through the persisting setters, so each loaded value is written
        // back to the file while the object is built.
        autoImportDone = preferences.getBoolean(KEY_AUTO_IMPORT_DONE, false)
        autoImportRetryCount = preferences.getInt(KEY_AUTO_IMPORT_RETRY_COUNT, 0)
        autoImportRetryDate = preferences.getString(KEY_AUTO_IMPORT_RETRY_DATE, null)
        _lastCallSubscription = preferences.getString(KEY_LAST_CALL_SUBSCRIPTION, null)
        // The device fields are URL-encoded once here so they can be put into requests without
        // encoding them again.
        deviceVersion = Build.VERSION.RELEASE.urlEncode()
        deviceModel = Build.MODEL.urlEncode()
        deviceManufacturer = Build.MANUFACTURER.urlEncode()
        deviceOsName = "ANDROID".urlEncode()
    }
}
