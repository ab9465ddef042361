package com.library.misano.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.library.misano.utils.SdkLogger
import com.misano.core.spiderweb.TrackedOfferState

/**
 * Handles storage for tracked offers using SharedPreferences
 */
internal object TrackedOfferStorage {

    private const val TAG = "TrackedOfferStorage"
    private const val PREFS_NAME = "misano_tracked_offers_storage"
    private const val TRACKED_OFFERS_STATE_KEY = "com.rvn.tracked_offers_state"
    private const val LEGACY_TRACKED_OFFERS_KEY = "com.rvn.tracked_offers_with_count" // For migration

    /**
     * Get SharedPreferences instance for tracked offers storage
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Saves the list of tracked offer states
     * @param context Application context
     * @param offers List of tracked offer states to save
     */
    fun saveTrackedOfferStates(context: Context, offers: List<TrackedOfferState>) {
        val prefs = getPrefs(context)
        val json = Gson().toJson(offers)
        // The whole list replaces whatever was stored before.
        prefs.edit { putString(TRACKED_OFFERS_STATE_KEY, json) }
        SdkLogger.d(TAG, "Tracked offer states saved: ${offers.size} offers")
    }

    /**
     * Retrieves the list of tracked offer states
     * @param context Application context
     * @return List of tracked offer states, empty list if none found
     */
    fun retrieveTrackedOfferStates(context: Context): List<TrackedOfferState> {
        val prefs = getPrefs(context)
        val json = prefs.getString(TRACKED_OFFERS_STATE_KEY, null)

        // The current key wins. Legacy data is read only when this key is absent, so a stored list
        // that fails to parse gives an empty list and never falls back to the legacy key.
        if (json != null) {
            return try {
                val type = object : TypeToken<List<TrackedOfferState>>() {}.type
                // Gson returns null for the JSON literal null, so an empty list is returned
                // instead.
                Gson().fromJson(json, type) ?: emptyList()
            } catch (e: Exception) {
                SdkLogger.e(TAG, "Failed to parse tracked offer states: ${e.message}")
                emptyList()
            }
        }

        // Check for legacy data and migrate if found
        return migrateLegacyTrackedOffers(prefs)
    }

    /**
     * Migration helper for old tracked offers format
     */
    private fun migrateLegacyTrackedOffers(prefs: android.content.SharedPreferences): List<TrackedOfferState> {
        val legacyJson = prefs.getString(LEGACY_TRACKED_OFFERS_KEY, null)
        if (legacyJson != null) {
            try {
                // Parse legacy format
                val gson = Gson()
                val legacyType = object : TypeToken<Set<LegacyTrackedOffer>>() {}.type
                // A null result returns early and leaves the legacy key in place, so the next read
                // tries the migration again.
                val legacyOffers = gson.fromJson<Set<LegacyTrackedOffer>>(legacyJson, legacyType)
                    ?: return emptyList()

                // Convert to new format
                val newOffers = legacyOffers.map { legacy ->
                    TrackedOfferState(
                        name = legacy.name,
                        days = legacy.days,
                        limit = legacy.limit,
                        numberOfOffersShown = legacy.numberOfOffersShown,
                        timestampMs = legacy.timestamp?.time ?: System.currentTimeMillis()
                    )
                }

                // Save in new format
                val newJson = gson.toJson(newOffers)
                // The new key is written and the legacy key removed in one edit, so migration runs
                // only once. Edit applies to disk asynchronously, but later reads see both changes
                // at once.
                prefs.edit {
                    putString(TRACKED_OFFERS_STATE_KEY, newJson)
                    remove(LEGACY_TRACKED_OFFERS_KEY)
                }

                SdkLogger.i(TAG, "Migrated ${newOffers.size} legacy tracked offers to new format")
                return newOffers
            } catch (e: Exception) {
                SdkLogger.e(TAG, "Failed to migrate legacy tracked offers: ${e.message}")
                // Clean up failed migration
                prefs.edit {
                    // Removing unreadable legacy data stops every later read from failing the same
                    // way. Those offers are lost.
                    remove(LEGACY_TRACKED_OFFERS_KEY)
                }
                return emptyList()
            }
        }

        return emptyList()
    }

    /**
     * Legacy data class for migration purposes
     */
    private data class LegacyTrackedOffer(
        val name: String,
        val days: Int,
        val limit: Int,
        val numberOfOffersShown: Int,
        val timestamp: java.util.Date?
    )
}
