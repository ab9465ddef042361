/*
 * Holds one process-wide object that turns push notification events into analytics events. setup
 * must run before events are sent, because until then the analytics field is null and every
 * handler skips logging. The open handler, and the payload handler when the state is "terminated",
 * still save PUSH as the app open source. Each handler logs rvn_push_notification with the app
 * state and an optional campaign id. Each handler also catches any exception and logs it, so a
 * failure never reaches the caller.
 */
package com.library.misano.analytics

import android.content.Context
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger

/**
 * Service to handle push notification interception for analytics
 */
class NotificationInterceptor private constructor() {
    
    companion object {
        private const val TAG = "NotificationInterceptor"
        
        // Singleton instance
        @Volatile
        private var INSTANCE: NotificationInterceptor? = null
        
        fun getInstance(): NotificationInterceptor {
            // The first read takes no lock. The second check inside synchronized stops two threads
            // that both saw null from creating separate instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NotificationInterceptor().also { INSTANCE = it }
            }
        }
    }
    
    private var analytics: AnalyticsService? = null
    private var isSetup = false
    
    /**
     * Setup notification interception with analytics service
     */
    fun setup(analytics: AnalyticsService) {
        // Only the first call takes effect, and a later call with a different service is ignored,
        // with no way to replace or clear it.
        if (isSetup) return
        
        isSetup = true
        this.analytics = analytics
        
        SdkLogger.d(TAG, "NotificationInterceptor setup completed")
    }
    
    /**
     * Handle push notification open event
     */
    fun handleNotificationOpen(context: Context, campaignId: String? = null) {
        try {
            // Save app open source to storage
            StorageExtensions.saveAppOpen(context, AppOpenSource.PUSH)
            
            // Log push notification analytics event
            analytics?.let { service ->
                val eventParameters = mapOf(
                    "rvn_app_state" to "background",
                    "rvn_campaign_id" to (campaignId ?: "unknown")
                ).filterValues { it != "unknown" }
                
                service.logEvent("rvn_push_notification", eventParameters)
            }
            
            SdkLogger.d(TAG, "Push notification analytics logged with campaign: $campaignId")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to handle notification open: ${e.message}", e)
        }
    }
    
    /**
     * Handle push notification received event (app in foreground)
     */
    fun handleNotificationReceived(campaignId: String? = null) {
        // Unlike handleNotificationOpen, this handler writes nothing to storage.
        try {
            // Log push notification analytics event
            analytics?.let { service ->
                val eventParameters = mapOf(
                    "rvn_app_state" to "foreground",
                    "rvn_campaign_id" to (campaignId ?: "unknown")
                ).filterValues { it != "unknown" }
                
                service.logEvent("rvn_push_notification", eventParameters)
            }
            
            SdkLogger.d(TAG, "Push notification received analytics logged with campaign: $campaignId")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to handle notification received: ${e.message}", e)
        }
    }
    
    /**
     * Handle push notification from terminated state (app not running)
     */
    fun handleNotificationFromTerminated(campaignId: String? = null) {
        // This handler does not save the app open source, whereas handleNotificationWithPayload
        // does when given "terminated".
        try {
            // Log push notification analytics event
            analytics?.let { service ->
                val eventParameters = mapOf(
                    "rvn_app_state" to "terminated",
                    "rvn_campaign_id" to (campaignId ?: "unknown")
                ).filterValues { it != "unknown" }
                
                service.logEvent("rvn_push_notification", eventParameters)
            }
            
            SdkLogger.d(TAG, "Push notification from terminated state analytics logged with campaign: $campaignId")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to handle notification from terminated: ${e.message}", e)
        }
    }
    
    /**
     * Handle push notification with existing payload parsing
     */
    fun handleNotificationWithPayload(
        context: Context,
        payload: Map<String, Any>,
        appState: String
    ) {
        try {
            // Extract campaign ID from payload
            val campaignId = payload["campaign_id"] as? String
            
            // Save app open source to storage if from terminated state
            if (appState == "terminated") {
                StorageExtensions.saveAppOpen(context, AppOpenSource.PUSH)
            }
            
            // Log push notification analytics event
            analytics?.let { service ->
                val eventParameters = mapOf(
                    "rvn_app_state" to appState,
                    "rvn_campaign_id" to (campaignId ?: "unknown")
                ).filterValues { it != "unknown" }
                
                service.logEvent("rvn_push_notification", eventParameters)
            }
            
            SdkLogger.d(TAG, "Push notification with payload analytics logged with campaign: $campaignId, state: $appState")
        } catch (e: Exception) {
            SdkLogger.e(TAG, "Failed to handle notification with payload: ${e.message}", e)
        }
    }
}
