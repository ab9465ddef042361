package com.library.misano.analytics

import com.library.misano.utils.SdkLogger
import com.rudderstack.android.sdk.core.RudderClient
import com.rudderstack.android.sdk.core.RudderOption
import com.rudderstack.android.sdk.core.RudderProperty
import com.rudderstack.android.sdk.core.RudderTraits
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * RudderStack implementation of AnalyticsService
 * Uses RudderStack SDK as the backend
 */
class RudderstackAnalyticsService(private val rudderClient: RudderClient) : AnalyticsService {
    
    /**
     * Accumulated properties are resent in full on every identify; properties set before a user ID
     * exists are held here until setUserID sends them.
     */
    private var userProperties = mutableMapOf<String, Any>()
    private var userId: String? = null
    /**
     * Attached to every track, screen and identify call; null until setExternalIds is called.
     */
    private var externalIds: RudderOption? = null

    override fun logEvent(name: String, parameters: Map<String, Any>) {
        rudderClient.track(name, RudderProperty().putValue(parameters), externalIds)
    }
    
    @Synchronized
    override fun setUserID(uid: String, createdAt: Long?) {
        userId = uid
        val traits = RudderTraits()
        
        // Add user_created_at trait if provided (format: yyyyMMdd)
        if (createdAt != null) {
            // Formats in the device's default time zone, so the same createdAt can give a
            // different day on different devices.
            val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            val createdAtFormatted = dateFormatter.format(Date(createdAt))
            // Stored with the other properties so later identify calls from property updates or
            // external IDs resend it.
            userProperties["user_created_at"] = createdAtFormatted
        }
        
        // Add any existing user properties
        for ((key, value) in userProperties) {
            traits.put(key, value)
        }
        
        rudderClient.identify(uid, traits, externalIds)
    }
    
    @Synchronized
    override fun setUserProperty(key: String, value: Any) {
        // Store in local state
        userProperties[key] = value
        
        // If we have a user ID, update the profile
        userId?.let { uid ->
            val traits = RudderTraits()
            for ((propKey, propValue) in userProperties) {
                traits.put(propKey, propValue)
            }
            rudderClient.identify(uid, traits, externalIds)
        }
    }
    
    override fun logScreenName(screenName: String) {
        rudderClient.screen(screenName, RudderProperty(), externalIds)
    }
    
    /**
     * Store external IDs for tracking with RudderStack
     */
    @Synchronized
    fun setExternalIds(externalIds: RudderOption) {
        SdkLogger.d("RudderstackAnalyticsService", "Storing external IDs for RudderStack...")
        
        // Store the external IDs for use in future events
        this.externalIds = externalIds
        
        userId?.let { uid ->
            // Re-identify user with new external IDs
            val traits = RudderTraits()
            for ((propKey, propValue) in userProperties) {
                traits.put(propKey, propValue)
            }
            
            // Re-identifies so the profile picks up the new external IDs now; without a user ID
            // they only attach to later calls.
            rudderClient.identify(uid, traits, this.externalIds)
            SdkLogger.d("RudderstackAnalyticsService", "User re-identified with external IDs")
        }
    }
}
