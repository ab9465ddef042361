package com.library.misano.storage

import android.content.Context
import com.library.misano.analytics.AnalyticsService
import com.library.misano.analytics.SessionState
import com.library.misano.config.ConfigManager
import com.library.misano.utils.SdkLogger
import java.util.Date

/**
 * Manages session lifecycle and persistence for the Misano SDK
 * Handles session number incrementation based on timeout configuration
 */
class SessionManager(private val context: Context) {

    // Set after construction via setAnalytics
    private var analytics: AnalyticsService? = null

    // ConfigManager may be initialized after this manager; keep nullable
    private var configManager: ConfigManager? = null

    /**
     * Set after construction. Until then, session-number properties are skipped, not queued.
     */
    fun setAnalytics(analytics: AnalyticsService) {
        this.analytics = analytics
    }

    internal fun setConfigManager(configManager: ConfigManager) {
        this.configManager = configManager
    }

    /**
     * Update session-number user properties.
     *
     * `rvn_session_number` is the canonical property; `rvn_session_count` is still emitted
     * alongside it. Skipped when analytics has not been set yet.
     */
    private fun updateSessionNumberUserProperty(session: SessionState) {
        // The property is copied to a local because it is a mutable var; this lets the null check
        // smart-cast.
        val analytics = this.analytics
        if (analytics == null) {
            SdkLogger.w("SessionManager", "Skipping session-number user property update: analytics not yet wired (session ${session.number})")
            return
        }
        // The canonical property is sent as a number, while the deprecated alias is sent as a
        // string.
        analytics.setUserProperty("rvn_session_number", session.number)
        // Deprecated alias of "rvn_session_number", still emitted so existing consumers keep working
        analytics.setUserProperty("rvn_session_count", session.number.toString())
        SdkLogger.d("SessionManager", "Updated session-number user properties: rvn_session_number=${session.number} (rvn_session_count deprecated)")
    }

    /**
     * Force sync session-number user properties with the stored session state
     */
    fun syncSessionCountUserProperty() {
        val currentSession = StorageExtensions.readLastSession(context)
        if (currentSession != null) {
            updateSessionNumberUserProperty(currentSession)
            SdkLogger.d("SessionManager", "Forced sync of session-number user properties: ${currentSession.number}")
        } else {
            SdkLogger.w("SessionManager", "No session found to sync user property")
        }
    }

    /**
     * Check if a new session should be created based on session timeout
     * @param backgroundTimeMillis The time when app was sent to background (in milliseconds)
     * @return true if new session should be created, false otherwise
     */
    fun shouldCreateNewSession(backgroundTimeMillis: Long): Boolean {
        // Without a config manager, the 1800-second default applies, which is 1,800,000 ms after
        // the multiplication below.
        val timeoutSeconds = configManager?.sessionDurationSeconds ?: DEFAULT_SESSION_DURATION_SECONDS
        val currentSession = StorageExtensions.readLastSession(context)

        // If no session exists, create new one
        if (currentSession == null) {
            SdkLogger.d("SessionManager", "No previous session found, should create new session")
            // With no stored session, a new one is requested no matter how long the app was in the
            // background.
            return true
        }

        val currentTime = System.currentTimeMillis()
        val timeSinceBackground = currentTime - backgroundTimeMillis
        val timeoutMillis = timeoutSeconds * 1000
        // Reaching the timeout exactly counts as expired. A background time in the future gives a
        // negative gap, so no new session is created.
        val shouldCreateNew = timeSinceBackground >= timeoutMillis

        SdkLogger.d("SessionManager", "Session timeout check: background time=$backgroundTimeMillis, " +
                "time since background=${timeSinceBackground}ms, timeout=${timeoutSeconds}s, should create new=$shouldCreateNew")

        return shouldCreateNew
    }

    /**
     * Create new session and increment number
     * Called when session has expired
     * @return New SessionState with incremented number
     */
    fun createNewSession(): SessionState {
        val currentSession = StorageExtensions.readLastSession(context)
        val currentTime = Date()

        // Numbering starts at 0 and each new session is the stored number plus one. The first
        // expiry after session 0 produces session 1.
        val newSession = if (currentSession != null) {
            // Increment session number
            val newNumber = currentSession.number + 1
            SessionState(currentTime.time, newNumber).also {
                SdkLogger.d("SessionManager", "Creating new session due to timeout: ${currentSession.number} -> ${it.number}")
            }
        } else {
            // First session ever
            SessionState(currentTime.time, 0).also {
                SdkLogger.d("SessionManager", "Creating first session: number 0")
            }
        }

        // Save the new session
        StorageExtensions.setSession(context, newSession)
        SdkLogger.d("SessionManager", "New session saved: number ${newSession.number}, timestamp ${newSession.timestampMillis}")

        // Properties are updated after the save, so they reflect the stored number.
        updateSessionNumberUserProperty(newSession)

        return newSession
    }

    /**
     * Get the current session without modifying it
     * @return Stored SessionState, or a transient session 0 (not persisted) if none exists
     */
    fun getSession(): SessionState {
        // Reads only and never writes, so calling it does not change the session count.
        val currentSession = StorageExtensions.readLastSession(context)

        return if (currentSession != null) {
            SdkLogger.d("SessionManager", "Returning existing session: number ${currentSession.number}")
            currentSession
        } else {
            SdkLogger.w("SessionManager", "No session found in storage, returning transient session 0 (init has not yet established a session)")
            // This session is not persisted, so each call gets a fresh timestamp and the number
            // stays 0 until a session is saved.
            SessionState(System.currentTimeMillis(), 0)
        }
    }

    /**
     * Start a session on initialization
     * Increments the stored session number, or starts at 0 if no session exists
     * @return SessionState representing the current active session
     */
    fun getCurrentSession(): SessionState {
        // Every call persists a new session and bumps the number. Calling this more than once per
        // launch counts extra sessions.
        val currentSession = StorageExtensions.readLastSession(context)
        val currentTime = Date()

        // Always create a new session instance to ensure time-based properties get updated
        val newSession = if (currentSession != null) {
            // Increment session number from previous session
            val newNumber = currentSession.number + 1
            SessionState(currentTime.time, newNumber).also {
                SdkLogger.d("SessionManager", "Incrementing session on initialization: ${currentSession.number} -> ${it.number}")
            }
        } else {
            // First session ever
            SessionState(currentTime.time, 0).also {
                SdkLogger.d("SessionManager", "First session: starting with number 0")
            }
        }

        // Save the new session
        StorageExtensions.setSession(context, newSession)
        SdkLogger.d("SessionManager", "Session saved: number ${newSession.number}, timestamp ${newSession.timestampMillis}")

        updateSessionNumberUserProperty(newSession)

        return newSession
    }

    companion object {
        /**
         * 30 minutes.
         */
        private const val DEFAULT_SESSION_DURATION_SECONDS = 1800 // 30 minutes as fallback
    }
}
