package com.library.misano.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.appsflyer.AppsFlyerLib
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.AppOpenSource
import com.library.misano.score.ScoreManager
import com.library.misano.storage.SessionManager
import com.library.misano.storage.StorageExtensions
import com.library.misano.utils.SdkLogger

/**
 * Handles activity lifecycle tracking and session management for the Misano SDK.
 */
class MisanoSDKActivityManager(
    private val context: Context,
    private val analytics: AnalyticsService,
    private var sessionManager: SessionManager,
    private var scoreManager: ScoreManager? = null
) {
    private val TAG = "MisanoSDKActivityManager"
    
    // Track current activity
    @Volatile
    private var currentActivity: Activity? = null
    
    // Callback to set paywall activity when activity changes
    private var paywallActivitySetter: ((Activity) -> Unit)? = null
    
    // Lifecycle callbacks for activity tracking
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    
    // Session tracking
    private var foregroundTimeMillis: Long = 0
    private var backgroundTimeMillis: Long = 0
    private var lastProcessedDeeplink: String? = null
    private var lastProcessedTimestamp: Long = 0
    private var lastProcessedIntent: Intent? = null
    /**
     * Same-URI links closer together than this many milliseconds are handled once.
     */
    private val DEDUPLICATION_WINDOW_MS = 2000L // 2 seconds window
    
    // Helpers for cold start processing (Scenario A)
    private var coldStartDeeplinkProcessed: Boolean = false
    
    // Callback invoked when a new session is created
    private var onNewSessionCallback: (() -> Unit)? = null

    fun setOnNewSessionCallback(callback: () -> Unit) {
        onNewSessionCallback = callback
    }

    fun setSessionManager(sessionManager: SessionManager) {
        this.sessionManager = sessionManager
    }

    fun setPaywallActivitySetter(setter: (Activity) -> Unit) {
        paywallActivitySetter = setter
    }
    
    /**
     * Registers activity lifecycle callbacks to track current activity
     * and handle session management for deeplinks and app foreground events.
     */
    fun registerActivityCallback() {
        // If the application context is not an Application, no callbacks are registered, and this
        // call does nothing.
        val application = context.applicationContext as? android.app.Application
        application?.let {
            lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // Save app source for analytics tracking
                    val intent = activity.intent
                    if (intent?.data != null) {
                        StorageExtensions.saveAppOpen(context, AppOpenSource.DEEPLINK)
                    }
                    
                    // Set paywall activity immediately when activity is created
                    val lifecycleState = if (activity is ComponentActivity) activity.lifecycle.currentState.toString() else "NOT_COMPONENT_ACTIVITY"
                    SdkLogger.d(TAG, "Setting paywall activity in onActivityCreated for: ${activity.javaClass.simpleName}, lifecycle state: $lifecycleState")
                    // The setter can run several times for one activity: on create, on start, and
                    // at registration for an existing activity.
                    paywallActivitySetter?.invoke(activity)
                }
                
                override fun onActivityStarted(activity: Activity) {
                    // Set paywall activity when activity starts
                    val lifecycleState = if (activity is ComponentActivity) activity.lifecycle.currentState.toString() else "NOT_COMPONENT_ACTIVITY"
                    SdkLogger.d(TAG, "Setting paywall activity in onActivityStarted for: ${activity.javaClass.simpleName}, lifecycle state: $lifecycleState")
                    paywallActivitySetter?.invoke(activity)
                
                    // Always keep currentActivity updated at start to avoid null references
                    currentActivity = activity

                    // Create new session if needed
                    if (backgroundTimeMillis > 0 && sessionManager.shouldCreateNewSession(backgroundTimeMillis)) {
                        sessionManager.createNewSession()
                        // Notify listener about the new session
                        onNewSessionCallback?.invoke()
                        
                        analytics.logEvent("rvn_session_start")
                        scoreManager?.requestScoreUpdate()
                    }
                    
                    // Save default app source for analytics tracking if no deeplink exists
                    if (StorageExtensions.getAppOpen(context) == null) {
                        StorageExtensions.saveAppOpen(context, AppOpenSource.DEFAULT)
                    }
                    
                    // Log app foreground event
                    val bgTime = if (backgroundTimeMillis > 0) {
                        System.currentTimeMillis() - backgroundTimeMillis
                    } else 0L
                    analytics.logEvent(
                        "rvn_app_in_foreground",
                        mapOf("background_time_msec" to bgTime.toString())
                    )
                    backgroundTimeMillis = 0
                    foregroundTimeMillis = System.currentTimeMillis()
                }
                
                override fun onActivityResumed(activity: Activity) {
                    currentActivity = activity
                    // Check for cold start deeplink first (Scenario A)
                    if (processColdStartDeeplink(activity, activity.intent)) {
                        // Do nothing else if processed cold start
                    } else {
                        // Fallback: handle warm start deeplink in onResume (Scenario B)
                        val intent = activity.intent
                        val data = intent?.data
                        // Only process if FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is NOT set
                        if (data != null && intent !== lastProcessedIntent && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                            val deeplinkUri = data.toString()
                            if (!isDuplicateDeeplink(deeplinkUri)) {
                                SdkLogger.d(TAG, "Processing warm start deeplink: $deeplinkUri")
                                AppsFlyerLib.getInstance().performOnDeepLinking(intent, context)
                                StorageExtensions.saveAppOpen(context, AppOpenSource.DEEPLINK)
                                markDeeplinkProcessed(deeplinkUri)
                                lastProcessedIntent = intent
                                analytics.logEvent(
                                    "rvn_deeplink_handled",
                                    mapOf(
                                        "deeplink_uri" to deeplinkUri,
                                        "source" to "warm_start",
                                        "stage" to "detected"
                                    )
                                )
                            }
                        }
                    }
                }
                
                override fun onActivityPaused(activity: Activity) {}
                
                override fun onActivityStopped(activity: Activity) {
                    // This is set only when the activity shown in the foreground stops.
                    if (activity === currentActivity) {
                        backgroundTimeMillis = System.currentTimeMillis()
                    }
                    // Measured from the last onActivityStarted. A start at 5,000 ms and a stop at
                    // 65,000 ms gives 60000, and 0 if no start was seen.
                    val engTime = if (foregroundTimeMillis > 0) {
                        System.currentTimeMillis() - foregroundTimeMillis
                    } else 0L
                    analytics.logEvent(
                        "rvn_app_in_background",
                        mapOf("engagement_time_msec" to engTime.toString())
                    )
                }
                
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                
                override fun onActivityDestroyed(activity: Activity) {
                    // Clear current activity reference to prevent memory leaks
                    if (currentActivity == activity) {
                        currentActivity = null
                    }
                }
            }
            lifecycleCallbacks?.let { callback ->
                coldStartDeeplinkProcessed = false // Reset cold start tracking
                it.registerActivityLifecycleCallbacks(callback)
                
                // Try to get current activity with fallback
                val activityToUse = currentActivity ?: MisanoDeeplinkInitProvider.firstActivity
                activityToUse?.let { activity ->
                    // Set currentActivity if it was null
                    if (currentActivity == null) {
                        currentActivity = activity
                    }
                    
                    val lifecycleState = if (activity is ComponentActivity) activity.lifecycle.currentState.toString() else "NOT_COMPONENT_ACTIVITY"
                    SdkLogger.d(TAG, "Setting paywall activity for existing activity: ${activity.javaClass.simpleName}, lifecycle state: $lifecycleState")
                    paywallActivitySetter?.invoke(activity)
                }
            }
        }
    }

    /**
     * Helper method to process cold start deeplinks in onResume.
     * Returns true on the first call, false once cold start handling has already run.
     */
    fun processColdStartDeeplink(activity: Activity, intent: Intent? = activity.intent): Boolean {
        // The flag is set before any intent is read, so only the first resume after registration
        // can report a cold start. Every later resume falls through to the warm-start path in
        // onActivityResumed.
        if (coldStartDeeplinkProcessed) return false
        coldStartDeeplinkProcessed = true
        
        // Always set the current activity
        currentActivity = activity
        
        val data = intent?.data
        if (data != null) {
            val deeplinkUri = data.toString()
            if (!isDuplicateDeeplink(deeplinkUri)) {
                SdkLogger.d(TAG, "Processing cold start deeplink: $deeplinkUri")
                AppsFlyerLib.getInstance().performOnDeepLinking(intent, context)
                StorageExtensions.saveAppOpen(context, AppOpenSource.DEEPLINK)
                markDeeplinkProcessed(deeplinkUri)
                lastProcessedIntent = intent
                analytics.logEvent(
                    "rvn_deeplink_handled",
                    mapOf(
                        "deeplink_uri" to deeplinkUri,
                        "source" to "cold_start",
                        "stage" to "detected"
                    )
                )
            }
        }
        
        return true
    }
    
    /**
     * Unregisters activity lifecycle callbacks to prevent memory leaks.
     */
    fun unregisterActivityCallback() {
        val application = context.applicationContext as? android.app.Application
        lifecycleCallbacks?.let {
            // Clearing the field lets a later registerActivityCallback build and register a fresh
            // set of callbacks.
            application?.unregisterActivityLifecycleCallbacks(it)
            lifecycleCallbacks = null
        }
    }
    
    /**
     * Gets the current activity.
     * Uses the most recent activity from lifecycle callbacks or MisanoDeeplinkInitProvider.
     * 
     * @return Current Activity instance or null if none available
     */
    fun getCurrentActivityOrNull(): Activity? = currentActivity
    
    /**
     * Gets the current activity, throwing an exception if none is available.
     * 
     * @return Current Activity instance
     * @throws IllegalStateException if no activity is available
     */
    fun getCurrentActivity(): Activity {
        // This throws before any activity has been seen, and after the tracked activity is
        // destroyed or cleared.
        return getCurrentActivityOrNull() ?: throw IllegalStateException("No active activity found")
    }
    
    /**
     * Clears the current activity reference.
     */
    fun clearCurrentActivity() {
        currentActivity = null
    }

    /**
     * A link counts as a duplicate only when it matches the last one and arrives within the
     * window. With the last link at t=1000, the same URI at t=2500 is skipped (1500 < 2000), but
     * at t=3000 it runs again. A different URI is always processed.
     */
    private fun isDuplicateDeeplink(deeplinkUri: String): Boolean {
        val currentTime = System.currentTimeMillis()
        return deeplinkUri == lastProcessedDeeplink && 
               (currentTime - lastProcessedTimestamp) < DEDUPLICATION_WINDOW_MS
    }
    
    private fun markDeeplinkProcessed(deeplinkUri: String) {
        lastProcessedDeeplink = deeplinkUri
        lastProcessedTimestamp = System.currentTimeMillis()
    }
}
