/*
 * Exposes Firebase Remote Config values through the ConfigProvider getters. Construction makes
 * sure a FirebaseApp exists for the context and asks for a zero minimum fetch interval. The
 * getters read whatever values are currently active, so remotely fetched values appear only after
 * fetchAndActivateConfig reports success.
 */
package com.library.misano.config

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Firebase Remote Config-based implementation of ConfigProvider.
 */
class FirebaseConfigProvider(context: Context) : ConfigProvider {

    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {

        // Initialize Firebase if not already initialized
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }

        // Set minimum fetch interval (0 means no throttling)
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()

        // The settings are applied asynchronously, and the returned task is not awaited here.
        remoteConfig.setConfigSettingsAsync(settings)
    }

    override fun getString(key: String): String {
        return remoteConfig.getString(key)
    }

    override fun getBoolean(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    override fun getInt(key: String): Int {
        // The long is narrowed with toInt, so out-of-range values wrap; for example, 4294967297
        // becomes 1.
        return remoteConfig.getLong(key).toInt()
    }

    override fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }

    override fun getDouble(key: String): Double {
        return remoteConfig.getDouble(key)
    }

    override fun getJson(key: String): Any? {
        val jsonString = remoteConfig.getString(key)
        // An empty string, which covers a missing key, returns null without any parse attempt.
        return if (jsonString.isNotEmpty()) {
            try {
                // An array is tried first, then an object, so a value like "[1]" yields a
                // JSONArray and "{}" a JSONObject; text that is neither returns null.
                org.json.JSONArray(jsonString)
            } catch (_: org.json.JSONException) {
                try {
                    org.json.JSONObject(jsonString)
                } catch (_: org.json.JSONException) {
                    null
                }
            }
        } else {
            null
        }
    }

    override fun fetchAndActivateConfig(onComplete: (Boolean) -> Unit) {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                onComplete(task.isSuccessful)
            }
    }
}
