/*
 * Adapts AnalyticsService calls to Firebase Analytics: event parameters go into a Bundle, user
 * properties are sent as strings, and a screen name is logged as a screen_view event.
 */
package com.library.misano.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FirebaseAnalyticsService implements AnalyticsService for Firebase.
 */
class FirebaseAnalyticsService(
    context: Context
) : AnalyticsService {
    
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    
    override fun logEvent(name: String, parameters: Map<String, Any>) {
        val bundle = Bundle()
        for ((key, value) in parameters) {
            // Only String, Int, Double and Boolean values are copied; a value of any other type,
            // such as Long or Float, is left out of the event.
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
            }
        }
        firebaseAnalytics.logEvent(name, bundle)
    }
    
    override fun setUserID(uid: String, createdAt: Long?) {
        firebaseAnalytics.setUserId(uid)
        if (createdAt != null) {
            // createdAt is read as epoch milliseconds and formatted as a day in the device's
            // default time zone, so 0 gives 19700101 when that zone is UTC.
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
            val dateString = dateFormat.format(Date(createdAt))
            firebaseAnalytics.setUserProperty("user_created_at", dateString)
        }
    }
    
    override fun setUserProperty(key: String, value: Any) {
        // Every value is sent through toString, so an Int 3 becomes "3".
        firebaseAnalytics.setUserProperty(key, value.toString())
    }
    
    override fun logScreenName(screenName: String) {
        val bundle = Bundle()
        bundle.putString("screen_name", screenName)
        firebaseAnalytics.logEvent("screen_view", bundle)
    }
}
