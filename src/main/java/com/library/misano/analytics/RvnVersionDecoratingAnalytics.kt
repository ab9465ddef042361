package com.library.misano.analytics

import com.library.misano.utils.SdkLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Analytics decorator that adds Misano-specific parameters to all events
 * Automatically includes SDK version, session information, user data, and app version
 * 
 * Parameters added to events:
 * - **rvn_version**: Misano SDK version
 * - **rvn_session_number**: Current session number (number)
 * - **rvn_session_count**: String version of session number
 * - **session_id**: Session identifier (timestamp based)
 * - **session_number**: Session count (same as rvn_session_number)
 * - **variant_id**: From analytics params unless the event already has one
 * - **exp_id**: Experiment ID from analytics params unless the event already has one
 * - **app_open_source**: Source tracking param from analytics params
 * - **user_created_at**: User creation date in yyyyMMdd format
 * - **app_version**: The app's version
 */
class RvnVersionDecoratingAnalytics(
    private val decoratee: AnalyticsService,
    private val misanoVersion: String,
    private val appVersion: String
) : AnalyticsService {
    
    companion object {
        private const val TAG = "RvnVersionDecoratingAnalytics"
    }
    
    // Provider functions for dynamic data
    var sessionProvider: (() -> SessionState?)? = null
    /**
     * Both providers are called on every event, so events carry current values; a null provider or
     * null result leaves those keys out.
     */
    var analyticsParamsProvider: (() -> MisanoAnalyticsParams?)? = null
    
    // User data
    private var userCreatedAt: String? = null
    
    // Callback for notifying when user ID is set
    var didSetUserId: ((String) -> Unit)? = null
    
    override fun logEvent(name: String, parameters: Map<String, Any>) {
        SdkLogger.d(TAG, "Decorating event: $name with ${parameters.size} original parameters")
        
        // Works on a copy, so the caller's map is not changed.
        val sessionProperties = makeSessionParams(parameters)
        
        SdkLogger.d(TAG, "Forwarding decorated event: $name with ${sessionProperties.size} parameters")
        decoratee.logEvent(name, sessionProperties)
    }
    
    override fun setUserID(uid: String, createdAt: Long?) {
        SdkLogger.d(TAG, "Setting user ID: $uid")
        
        if (createdAt != null) {
            val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            // Only replaced when createdAt is given; a later setUserID without it keeps the
            // earlier date on events.
            userCreatedAt = dateFormatter.format(Date(createdAt))
        }
        
        // The callback runs after the wrapped service has the user ID.
        decoratee.setUserID(uid, createdAt)
        didSetUserId?.invoke(uid)
    }
    
    override fun setUserProperty(key: String, value: Any) {
        SdkLogger.d(TAG, "Setting user property: $key = $value")
        decoratee.setUserProperty(key, value)
    }
    
    override fun logScreenName(screenName: String) {
        SdkLogger.d(TAG, "Logging screen name: $screenName")
        decoratee.logScreenName(screenName)
    }
    
    /**
     * Add Misano-specific parameters to the event parameters
     */
    private fun makeSessionParams(eventParams: Map<String, Any>): Map<String, Any> {
        // Keys added below overwrite any caller-supplied value with the same name, except
        // variant_id and exp_id.
        val sessionParams = eventParams.toMutableMap()
        
        // Always add rvn_version
        sessionParams["rvn_version"] = misanoVersion
        SdkLogger.d(TAG, "Adding rvn_version to event: $misanoVersion")
        
        // Add session information if available
        sessionProvider?.invoke()?.let { sessionState ->
            sessionParams["session_id"] = sessionState.id
            sessionParams["rvn_session_number"] = sessionState.number
            sessionParams["session_number"] = sessionState.number
            // Same number in two types, e.g. session 3 gives session_number 3 and
            // rvn_session_count "3".
            sessionParams["rvn_session_count"] = sessionState.number.toString()  // Add count as string
            SdkLogger.d(TAG, "Adding session params: id=${sessionState.id}, number=${sessionState.number}")
        }
        
        // Add analytics params (variant_id, exp_id, source) if provided
        analyticsParamsProvider?.invoke()?.let { params ->
            if (!eventParams.containsKey("variant_id")) {
                // Checks the original event params, so a caller's variant_id or exp_id wins over
                // the provider's.
                sessionParams["variant_id"] = params.variantId
            }
            if (!eventParams.containsKey("exp_id")) {
                sessionParams["exp_id"] = params.experimentId
            }
            sessionParams["app_open_source"] = params.source
            SdkLogger.d(TAG, "Adding analytics params: variant=${params.variantId}, exp=${params.experimentId}, source=${params.source}")
        }
        
        // Add user created date if available
        userCreatedAt?.let {
            sessionParams["user_created_at"] = it
            SdkLogger.d(TAG, "Adding user_created_at to event: $it")
        }
        
        // Always add app_version
        sessionParams["app_version"] = appVersion
        SdkLogger.d(TAG, "Adding app_version to event: $appVersion")
        
        SdkLogger.d(TAG, "Event decorated with ${sessionParams.size} parameters")
        return sessionParams
    }
}
