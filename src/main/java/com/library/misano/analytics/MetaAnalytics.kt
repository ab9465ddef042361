/*
 * Adapts the AnalyticsService calls to a Meta app events logger built from the given context.
 * Event parameters are copied into a Bundle before being passed to that logger. User ID and user
 * property calls only write a debug line and send nothing. Screen names are sent as plain events.
 */
package com.library.misano.analytics

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.library.misano.utils.SdkLogger

class MetaAnalytics(private val context: Context) : AnalyticsService {
    
    companion object {
        private const val TAG = "MetaAnalytics"
    }
    
    /**
     * Created once per instance and reused by both the event and screen-name paths.
     */
    private val logger = AppEventsLogger.newLogger(context)
    
    override fun logEvent(name: String, parameters: Map<String, Any>) {
        SdkLogger.d(TAG, "Meta Analytics - Logging event: $name with parameters: $parameters")
        
        val bundle = Bundle()
        // Values of any type not listed, such as nested maps, lists or Short, match no branch and
        // are dropped without a log line, so the bundle can hold fewer keys than the map.
        parameters.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
            }
        }
        
        logger.logEvent(name, bundle)
        SdkLogger.d(TAG, "Meta Analytics - Event logged successfully")
    }
    
    override fun setUserID(uid: String, createdAt: Long?) {
        // Not supported for Meta; the call is only logged
        SdkLogger.d(TAG, "Meta Analytics - setUserID called but not supported: $uid")
    }
    
    override fun setUserProperty(key: String, value: Any) {
        // Not supported for Meta; the call is only logged
        SdkLogger.d(TAG, "Meta Analytics - setUserProperty called but not supported: $key = $value")
    }

    override fun logScreenName(screenName: String) {
        SdkLogger.d(TAG, "Meta Analytics - Logging screen name: $screenName")
        // The screen name itself becomes the event name, with no parameters attached.
        logger.logEvent(screenName)
        SdkLogger.d(TAG, "Meta Analytics - Screen name logged successfully")
    }
}
