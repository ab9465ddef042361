/*
 * Wraps another AnalyticsService. logEvent, setUserID and logScreenName pass straight through,
 * while setUserProperty first writes the key and value to local storage through StorageExtensions
 * and then forwards them, so the stored copy is written before the wrapped service sees the
 * property.
 */
package com.library.misano.analytics

import android.content.Context
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger

/**
 * Analytics decorator that persists user properties
 * for use by the Spider Web flow
 */
class UserPropertiesPersistingAnalytics(
    private val context: Context,
    private val decoratee: AnalyticsService
) : AnalyticsService {
    
    companion object {
        private const val TAG = "UserPropertiesPersistingAnalytics"
    }
    
    override fun logEvent(name: String, parameters: Map<String, Any>) {
        decoratee.logEvent(name, parameters)
    }
    
    override fun setUserID(uid: String, createdAt: Long?) {
        decoratee.setUserID(uid, createdAt)
    }
    
    override fun setUserProperty(key: String, value: Any) {
        // Persist locally for Spider Web access
        val didPersist = with(StorageExtensions) { saveUserProperty(context, key, value) }
        // A false result is only logged, and the property is still forwarded below, so local
        // storage can lack a property that the wrapped service received.
        if (!didPersist) {
            SdkLogger.w(TAG, "Failed to persist user property for Spider Web: $key")
        }
        
        // Forward to decorated analytics
        decoratee.setUserProperty(key, value)
    }
    
    override fun logScreenName(screenName: String) {
        decoratee.logScreenName(screenName)
    }
}
