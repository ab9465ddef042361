package com.library.misano.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.library.misano.analytics.AppOpenSource
import com.library.misano.analytics.Experiment
import com.library.misano.analytics.SessionState
import com.library.misano.attribution.AttributionStatus
import com.library.misano.utils.SdkLogger
import org.json.JSONObject

/**
 * Helpers for storing and retrieving different types of data using SharedPreferences.
 */
internal object StorageExtensions {
    
    private const val TAG = "StorageExtensions"
    /**
     * This file holds every value stored by this object. Renaming it, or any key below, leaves
     * earlier stored values unread under the new name.
     */
    private const val PREFS_NAME = "misano_analytics_storage"
    /**
     * Keys are persisted strings and must stay stable and distinct; two accessors sharing a key
     * would overwrite each other.
     */
    private const val SESSION_KEY = "com.rvn.session"
    private const val APP_OPEN_KEY = "com.rvn.app_open_from"
    private const val EXPERIMENT_KEY = "com.rvn.experiment"
    private const val APP_VERSION_KEY = "com.rvn.app_version"
    private const val FIRST_CAMPAIGN_ID_KEY = "com.rvn.first_campaign_id"
    private const val LATEST_CAMPAIGN_ID_KEY = "com.rvn.latest_campaign_id"
    private const val USER_PROPERTIES_KEY = "com.rvn.user_properties"
    private const val ATTRIBUTION_STATUS_KEY = "com.rvn.attribution_status"
    private const val ATTRIBUTION_CAMPAIGN_ID_KEY = "com.rvn.attribution_campaign_id"
    private const val ATTRIBUTION_SOURCE_KEY = "com.rvn.attribution_source"
    private const val RVN_ANONYMOUS_ID_KEY = "com.rvn.anonymous_id"
    private const val FIRST_LAUNCH_TIMESTAMP_KEY = "com.rvn.first_launch_timestamp"
    private const val RVN_USER_SCORE_BUCKET_KEY = "com.rvn.user_score_bucket"
    private const val UA_NETWORK_KEY = "com.rvn.ua_network"
    
    private fun getPrefs(context: android.content.Context): SharedPreferences {
        // MODE_PRIVATE limits the file to this app. Android caches one instance per file name, so
        // every call here shares the same object and sees edits that are not yet on disk.
        return context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
    }
    
    // SessionState operations
    /**
     * Saves session state to SharedPreferences.
     * @param context The Android context
     * @param session The session state to save
     * @return true if successful, false otherwise
     */
    fun setSession(context: Context, session: SessionState): Boolean {
        return try {
            val prefs = getPrefs(context)
            // Gson writes each SessionState field under its field name. Renaming a field means
            // sessions stored earlier load without that value.
            val json = Gson().toJson(session)
            // The core-ktx edit block defaults to apply(). That updates memory at once and writes
            // to disk in the background. So the true returned below means later reads see the
            // value, not that it reached disk; a failed background write is not reported here.
            prefs.edit {
                putString(SESSION_KEY, json)
            }
            SdkLogger.d(TAG, "Session saved: number ${session.number}, timestamp ${session.timestampMillis}")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save session: ${e.message}", e)
            false
        }
    }
    
    /**
     * Returns null both when nothing was saved and when the stored JSON no longer parses, so
     * callers cannot tell a first run from unreadable data. If Gson yields null, reading
     * state.number throws, and the catch also returns null.
     */
    fun readLastSession(context: Context): SessionState? {
        val json = getPrefs(context).getString(SESSION_KEY, null) ?: return null
        return try {
            val state = Gson().fromJson(json, SessionState::class.java)
            SdkLogger.d(TAG, "Session loaded: number ${state.number}, timestamp ${state.timestampMillis}")
            state
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to parse session data: ${e.message}", e)
            null
        }
    }
    
    /**
     * Saves app open source to SharedPreferences.
     * @param context The Android context
     * @param appOpen The app open source to save
     * @return true if successful, false otherwise
     */
    fun saveAppOpen(context: Context, appOpen: AppOpenSource): Boolean {
        return try {
            getPrefs(context).edit {
                // Stores sourceName, not the enum name, so getAppOpen must map the same strings
                // back. A new AppOpenSource value needs a matching branch there.
                putString(APP_OPEN_KEY, appOpen.sourceName)
            }
            SdkLogger.d(TAG, "App open source saved: ${appOpen.sourceName}")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save app open source: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves app open source from SharedPreferences.
     * @param context The Android context
     * @return AppOpenSource if found, null otherwise
     */
    fun getAppOpen(context: Context): AppOpenSource? {
        val prefs = getPrefs(context)
        // An unrecognised stored string yields null, the same as no stored value, and skips the
        // log line.
        val appOpenSource = prefs.getString(APP_OPEN_KEY, null)?.let { sourceName ->
            when (sourceName) {
                "deep_link" -> AppOpenSource.DEEPLINK
                "push_notification" -> AppOpenSource.PUSH
                "default" -> AppOpenSource.DEFAULT
                else -> null
            }
        } ?: return null
        SdkLogger.d(TAG, "App open source retrieved: ${appOpenSource?.sourceName ?: "none"}")
        return appOpenSource
    }
    
    /**
     * Saves experiment to SharedPreferences.
     * @param context The Android context
     * @param experiment The experiment to save
     * @return true if successful, false otherwise
     */
    fun saveExperiment(context: Context, experiment: Experiment): Boolean {
        return try {
            val prefs = getPrefs(context)
            val json = Gson().toJson(experiment)
            prefs.edit {
                putString(EXPERIMENT_KEY, json)
            }
            SdkLogger.d(TAG, "Experiment saved: ${experiment.id} (variant: ${experiment.variant})")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save experiment: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves experiment from SharedPreferences.
     * Returns null if no experiment is stored or its id is missing or empty.
     * @param context The Android context
     * @return Experiment if found and valid, null otherwise
     */
    fun getExperiment(context: Context): Experiment? {
        // Parsed with org.json rather than Gson. The keys "id" and "variant" must match the JSON
        // names Gson writes for Experiment in saveExperiment.
        val json = getPrefs(context).getString(EXPERIMENT_KEY, null) ?: return null
        return try {
            val jsonObject = JSONObject(json)
            // optString returns "" when "id" is absent, and the empty check below turns that into
            // null.
            val id = jsonObject.optString("id")
            // The variant may be any JSON value: a number 2 becomes "2", and a missing variant
            // becomes "".
            val variant = jsonObject.opt("variant")
            
            // Check if id is null or empty - if so, return null
            if (id.isNullOrEmpty()) {
                SdkLogger.w(TAG, "Experiment id is null, returning null")
                return null
            }
            
            // Create experiment with id and variant (variant can be null but we'll use empty string)
            val experiment = Experiment(id = id, variant = variant?.toString() ?: "")
            SdkLogger.d(TAG, "Experiment retrieved: ${experiment.id} (variant: ${experiment.variant})")
            experiment
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to parse experiment data: ${e.message}", e)
            null
        }
    }
    
    /**
     * Clears experiment from SharedPreferences.
     * @param context The Android context
     * @return true if successful, false otherwise
     */
    fun clearExperiment(context: Context): Boolean {
        return try {
            SdkLogger.d(TAG, "Clearing experiment data")
            // Removes only the experiment entry; session, campaign, attribution and user property
            // values stay in place.
            getPrefs(context).edit {
                remove(EXPERIMENT_KEY)
            }
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to clear experiment: ${e.message}", e)
            false
        }
    }
    
    /**
     * Saves app version to SharedPreferences.
     * @param context The Android context
     * @param version The app version to save
     * @return true if successful, false otherwise
     */
    fun saveAppVersion(context: Context, version: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(APP_VERSION_KEY, version)
            }
            SdkLogger.d(TAG, "App version saved: $version")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save app version: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves app version from SharedPreferences.
     * @param context The Android context
     * @return App version if found, null otherwise
     */
    fun getAppVersion(context: Context): String? {
        val appVersion = getPrefs(context).getString(APP_VERSION_KEY, null)
        SdkLogger.d(TAG, "App version retrieved: $appVersion")
        return appVersion
    }
    
    /**
     * Saves first campaign ID to SharedPreferences.
     * @param context The Android context
     * @param campaignId The first campaign ID to save
     * @return true if successful, false otherwise
     */
    fun saveFirstCampaignId(context: Context, campaignId: String): Boolean {
        return try {
            getPrefs(context).edit {
                // This overwrites unconditionally; keeping the first campaign ID depends on
                // callers checking getFirstCampaignId before saving.
                putString(FIRST_CAMPAIGN_ID_KEY, campaignId)
            }
            SdkLogger.d(TAG, "First campaign ID saved: $campaignId")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save first campaign ID: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves first campaign ID from SharedPreferences.
     * @param context The Android context
     * @return First campaign ID if found, null otherwise
     */
    fun getFirstCampaignId(context: Context): String? {
        val campaignId = getPrefs(context).getString(FIRST_CAMPAIGN_ID_KEY, null)
        SdkLogger.d(TAG, "First campaign ID retrieved: $campaignId")
        return campaignId
    }
    
    /**
     * Saves latest campaign ID to SharedPreferences.
     * @param context The Android context
     * @param campaignId The latest campaign ID to save
     * @return true if successful, false otherwise
     */
    fun saveLatestCampaignId(context: Context, campaignId: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(LATEST_CAMPAIGN_ID_KEY, campaignId)
            }
            SdkLogger.d(TAG, "Latest campaign ID saved: $campaignId")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save latest campaign ID: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves latest campaign ID from SharedPreferences.
     * @param context The Android context
     * @return Latest campaign ID if found, null otherwise
     */
    fun getLatestCampaignId(context: Context): String? {
        val campaignId = getPrefs(context).getString(LATEST_CAMPAIGN_ID_KEY, null)
        SdkLogger.d(TAG, "Latest campaign ID retrieved: $campaignId")
        return campaignId
    }
    
    /**
     * Saves a single user property to SharedPreferences.
     * @param context The Android context
     * @param key The property key
     * @param value The property value
     * @return true if successful, false otherwise
     */
    fun saveUserProperty(context: Context, key: String, value: Any): Boolean {
        // Reading, merging and writing are separate steps, not one atomic update. Each call
        // rewrites the whole map, and an existing key is overwritten.
        return try {
            val prefs = getPrefs(context)
            val gson = Gson()
            
            // Get existing properties map
            val existingJson = prefs.getString(USER_PROPERTIES_KEY, null)
            val properties = if (existingJson != null) {
                try {
                    gson.fromJson<MutableMap<String, Any>>(
                        existingJson,
                        object : TypeToken<MutableMap<String, Any>>() {}.type
                    ) ?: mutableMapOf()
                } catch (e: Exception) {
                    // A stored map that fails to parse is replaced by an empty one, so this save
                    // drops every earlier property and keeps only the new key.
                    SdkLogger.e(TAG, "Failed to parse user properties: ${e.message}", e)
                    mutableMapOf()
                }
            } else {
                mutableMapOf()
            }
            
            // Add/update the property
            properties[key] = value
            
            // Save back to SharedPreferences
            val json = gson.toJson(properties)
            // Gson reads untyped numbers back as Double, so this rewrite changes earlier values:
            // an Int 5 saved before is stored as 5.0 after the next save of any key.
            prefs.edit {
                putString(USER_PROPERTIES_KEY, json)
            }
            SdkLogger.d(TAG, "User property saved: $key = $value")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save user property: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves all user properties from SharedPreferences.
     * @param context The Android context
     * @return Map of user properties, empty map if none found
     */
    fun getUserProperties(context: Context): Map<String, Any> {
        val json = getPrefs(context).getString(USER_PROPERTIES_KEY, null) ?: return emptyMap()
        return try {
            // Values come back in Gson's untyped forms: numbers as Double, nested objects as maps,
            // arrays as lists. For example, saving 3 under "level" reads back as 3.0. If the
            // stored text is "null", Gson returns null, which becomes an empty map.
            val properties = Gson().fromJson<Map<String, Any>>(
                json,
                object : TypeToken<Map<String, Any>>() {}.type
            ) ?: emptyMap()
            SdkLogger.d(TAG, "User properties retrieved: ${properties.size} properties")
            properties
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to parse user properties: ${e.message}", e)
            emptyMap()
        }
    }
    
    /**
     * Clears all user properties from SharedPreferences.
     * @param context The Android context
     * @return true if successful, false otherwise
     */
    fun clearUserProperties(context: Context): Boolean {
        return try {
            getPrefs(context).edit {
                remove(USER_PROPERTIES_KEY)
            }
            SdkLogger.d(TAG, "User properties cleared")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to clear user properties: ${e.message}", e)
            false
        }
    }
    
    /**
     * Saves attribution status to SharedPreferences.
     * @param context The Android context
     * @param status The attribution status to save
     * @return true if successful, false otherwise
     */
    fun saveAttributionStatus(context: Context, status: AttributionStatus): Boolean {
        return try {
            getPrefs(context).edit {
                // Stores the enum constant name. Renaming a constant makes values stored before
                // the rename fail valueOf below.
                putString(ATTRIBUTION_STATUS_KEY, status.name)
            }
            SdkLogger.d(TAG, "Attribution status saved: ${status.name}")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save attribution status: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves attribution status from SharedPreferences.
     * @param context The Android context
     * @return AttributionStatus if found, null otherwise
     */
    fun getAttributionStatus(context: Context): AttributionStatus? {
        val statusString = getPrefs(context).getString(ATTRIBUTION_STATUS_KEY, null) ?: return null
        return try {
            // valueOf throws IllegalArgumentException for a name not in AttributionStatus, and
            // that case returns null like an absent key.
            val status = AttributionStatus.valueOf(statusString)
            SdkLogger.d(TAG, "Attribution status retrieved: ${status.name}")
            status
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to parse attribution status: ${e.message}", e)
            null
        }
    }
    
    /**
     * Saves attribution campaign ID to SharedPreferences.
     * @param context The Android context
     * @param campaignId The attribution campaign ID to save
     * @return true if successful, false otherwise
     */
    fun saveAttributionCampaignId(context: Context, campaignId: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(ATTRIBUTION_CAMPAIGN_ID_KEY, campaignId)
            }
            SdkLogger.d(TAG, "Attribution campaign ID saved: $campaignId")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save attribution campaign ID: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves attribution campaign ID from SharedPreferences.
     * @param context The Android context
     * @return Attribution campaign ID if found, null otherwise
     */
    fun getAttributionCampaignId(context: Context): String? {
        val campaignId = getPrefs(context).getString(ATTRIBUTION_CAMPAIGN_ID_KEY, null)
        SdkLogger.d(TAG, "Attribution campaign ID retrieved: $campaignId")
        return campaignId
    }
    
    /**
     * Saves attribution source to SharedPreferences.
     * @param context The Android context
     * @param source The attribution source to save
     * @return true if successful, false otherwise
     */
    fun saveAttributionSource(context: Context, source: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(ATTRIBUTION_SOURCE_KEY, source)
            }
            SdkLogger.d(TAG, "Attribution source saved: $source")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save attribution source: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves attribution source from SharedPreferences.
     * @param context The Android context
     * @return Attribution source if found, null otherwise
     */
    fun getAttributionSource(context: Context): String? {
        val source = getPrefs(context).getString(ATTRIBUTION_SOURCE_KEY, null)
        SdkLogger.d(TAG, "Attribution source retrieved: $source")
        return source
    }
    
    /**
     * Saves RVN anonymous ID to SharedPreferences.
     * @param context The Android context
     * @param id The RVN anonymous ID to save
     * @return true if successful, false otherwise
     */
    fun saveRvnAnonymousId(context: Context, id: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(RVN_ANONYMOUS_ID_KEY, id)
            }
            SdkLogger.d(TAG, "RVN anonymous ID saved: $id")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save RVN anonymous ID: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves RVN anonymous ID from SharedPreferences.
     * @param context The Android context
     * @return RVN anonymous ID if found, null otherwise
     */
    fun getRvnAnonymousId(context: Context): String? {
        val id = getPrefs(context).getString(RVN_ANONYMOUS_ID_KEY, null)
        SdkLogger.d(TAG, "RVN anonymous ID retrieved: $id")
        return id
    }
    
    /**
     * Saves first launch timestamp to SharedPreferences.
     * @param context The Android context
     * @param timestamp The first launch timestamp in millis to save
     * @return true if successful, false otherwise
     */
    fun saveFirstLaunchTimestamp(context: Context, timestamp: Long): Boolean {
        return try {
            getPrefs(context).edit {
                // This overwrites any earlier value; nothing here keeps the first timestamp once
                // one is stored.
                putLong(FIRST_LAUNCH_TIMESTAMP_KEY, timestamp)
            }
            SdkLogger.d(TAG, "First launch timestamp saved: $timestamp")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save first launch timestamp: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves first launch timestamp from SharedPreferences.
     * @param context The Android context
     * @return First launch timestamp in millis if found, null otherwise
     */
    fun getFirstLaunchTimestamp(context: Context): Long? {
        // -1L marks an absent value, so a stored timestamp of exactly -1 also reads back as null.
        val timestamp = getPrefs(context).getLong(FIRST_LAUNCH_TIMESTAMP_KEY, -1L)
        return if (timestamp == -1L) {
            SdkLogger.d(TAG, "First launch timestamp not found")
            null
        } else {
            SdkLogger.d(TAG, "First launch timestamp retrieved: $timestamp")
            timestamp
        }
    }
    
    /**
     * Saves RVN user score bucket to SharedPreferences.
     * @param context The Android context
     * @param bucket The RVN user score bucket to save
     * @return true if successful, false otherwise
     */
    fun saveRvnUserScoreBucket(context: Context, bucket: String): Boolean {
        return try {
            getPrefs(context).edit {
                putString(RVN_USER_SCORE_BUCKET_KEY, bucket)
            }
            SdkLogger.d(TAG, "RVN user score bucket saved: $bucket")
            true
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to save RVN user score bucket: ${e.message}", e)
            false
        }
    }
    
    /**
     * Retrieves RVN user score bucket from SharedPreferences.
     * @param context The Android context
     * @return RVN user score bucket if found, null otherwise
     */
    fun getRvnUserScoreBucket(context: Context): String? {
        val bucket = getPrefs(context).getString(RVN_USER_SCORE_BUCKET_KEY, null)
        SdkLogger.d(TAG, "RVN user score bucket retrieved: $bucket")
        return bucket
    }
    
}
