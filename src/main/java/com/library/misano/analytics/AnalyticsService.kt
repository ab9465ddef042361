package com.library.misano.analytics

/**
 * AnalyticsService defines a protocol for all analytics providers
 */
interface AnalyticsService {
    /**
     * Log a custom event with optional parameters
     */
    fun logEvent(name: String, parameters: Map<String, Any> = emptyMap())
    
    /**
     * Set user ID with optional creation date
     */
    fun setUserID(uid: String, createdAt: Long? = null)
    
    /**
     * Set a user property
     */
    fun setUserProperty(key: String, value: Any)
    
    /**
     * Log when user opens a new screen
     */
    fun logScreenName(screenName: String)
    
}
