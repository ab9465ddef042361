/*
 * Tracks app sessions and presentation history, keeping every value in PLYSessionStorage. The
 * object observes the process lifecycle: onStop records when the app went to the background, and
 * onStart starts a new session if that was at least 1800 seconds ago. startNewSession counts the
 * session, moves currentSessionAt into lastAppSessionAt, updates the consecutive-days streak and
 * emits an AppStarted event. onStart also launches the pending PLYManager.configureJob once, when
 * waitingToConfigure is set. Dates are stored as ISO 8601 strings and parsed back on each read.
 */
package io.fenteno.managers

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentation
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.isSameDay
import io.fenteno.views.isYesterday
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601

import java.util.Date

import kotlinx.coroutines.launch

internal object PLYSessionManager : DefaultLifecycleObserver {
    var displayedStartedAt: Date? = null
    var sessionStartDate: Date? = null
    var presentation: PLYPresentation? = null
    private var backgroundStartedAt: Date? = null

    /**
     * Built on first use from PLYManager.context, so that context must be set before any
     * storage-backed property is read or written.
     */
    private val sessionStorage: PLYSessionStorage by lazy {
        PLYSessionStorage(
            PLYManager.context
        )
    }

    init {
        // The observer is added through a post to the main looper because Lifecycle.addObserver
        // must run on the main thread, and this init can run on any thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    fun isApplicationVisible(): Boolean {
        // STARTED or RESUMED means at least one activity of the process is visible.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(
            Lifecycle.State.STARTED
        )
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // The flag is cleared before the launch so that a later onStart does not try to start the
        // configuration job again.
        if (PLYManager.waitingToConfigure) {
            PLYManager.waitingToConfigure = false
            PLYLogger.d("Application is visible, starting SDK")
            fentenoScope.launch {
                PLYManager.configureJob?.start()
            }
        }

        // This is null on the first onStart, so a cold start opens no session here. A shorter
        // background spell keeps the old stamp, and the next onStop overwrites it.
        this.backgroundStartedAt?.let { backgroundStartedAt ->
            val timeInBackground = backgroundStartedAt.time.intervalInSecondsSinceNow()

            // A new session starts after 30 minutes spent in background
            if (timeInBackground >= 3600 / 2) {
                // 3600 / 2 is 1800 seconds, so a return after 1799 seconds keeps the current
                // session, while one after 1800 seconds starts a new one.
                this.startNewSession()
                this.backgroundStartedAt = null
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        this.backgroundStartedAt = Date()
    }

    fun sessionStorageToMap(): Map<String, Any> {
        return sessionStorage.toMap()
    }

    fun startNewSession() {
        val date = Date()
        numberOfAppSessions += 1
        // This must happen before currentSessionAt is overwritten below, or the previous session's
        // date would be lost.
        lastAppSessionAt = currentSessionAt
        // The value is copied to a local because the property parses storage on each read and a
        // custom getter cannot be smart-cast.
        val lastAppSessionAt = this.lastAppSessionAt
        if (lastAppSessionAt != null) {
            // If the last session was yesterday, a streak of 3 becomes 4. If it was today, the
            // streak stays the same. If it was older, the streak resets to 1. If there was no
            // earlier session, the streak is left untouched.
            if (lastAppSessionAt.isYesterday()) {
                consecutiveDaysOpened += 1
            } else if (!lastAppSessionAt.isSameDay(date)) {
                consecutiveDaysOpened = 1
            }
        }

        currentSessionAt = date

        sessionStartDate = date

        PLYEventManager.newEvent(
            PLYEvent.AppStarted()
        )
    }

    /**
     * Each Date property reads and writes an ISO 8601 string in storage, and null clears the
     * stored value.
     */
    var lastAppSessionAt: Date?
        get() {
            return sessionStorage.lastAppSessionAt?.toDate()
        }
        set(value) {
            sessionStorage.lastAppSessionAt = value?.toISO8601()
        }

    var currentSessionAt: Date?
        get() {
            return sessionStorage.currentSessionAt?.toDate()
        }
        set(value) {
            sessionStorage.currentSessionAt = value?.toISO8601()
        }

    var consecutiveDaysOpened: Int
        get() {
            return sessionStorage.consecutiveDaysOpened
        }
        set(value) {
            sessionStorage.consecutiveDaysOpened = value
        }

    var lastPlacementDisplayed: String?
        get() {
            return sessionStorage.lastPlacementDisplayed
        }
        set(value) {
            sessionStorage.lastPlacementDisplayed = value
        }

    var lastPlacementConverted: String?
        get() {
            return sessionStorage.lastPlacementConverted
        }
        set(value) {
            sessionStorage.lastPlacementConverted = value
        }

    var lastPresentationDisplayed: String?
        get() {
            return sessionStorage.lastPresentationDisplayed
        }
        set(value) {
            sessionStorage.lastPresentationDisplayed = value
        }

    var lastPresentationConverted: String?
        get() {
            return sessionStorage.lastPresentationConverted
        }
        set(value) {
            sessionStorage.lastPresentationConverted = value
        }

    var lastPresentationDismissed: String?
        get() {
            return sessionStorage.lastPresentationDismissed
        }
        set(value) {
            sessionStorage.lastPresentationDismissed = value
        }

    var lastPresentationDisplayedAt: Date?
        get() {
            return sessionStorage.lastPresentationDisplayedAt?.toDate()
        }
        set(value) {
            sessionStorage.lastPresentationDisplayedAt = value?.toISO8601()
        }

    var lastPresentationDismissedAt: Date?
        get() {
            return sessionStorage.lastPresentationDismissedAt?.toDate()
        }
        set(value) {
            sessionStorage.lastPresentationDismissedAt = value?.toISO8601()
        }

    var hasExpiredSubscription: Boolean
        get() {
            return sessionStorage.hasExpiredSubscription
        }
        set(value) {
            sessionStorage.hasExpiredSubscription = value
        }
    var hasNonConsumable: Boolean
        get() {
            return sessionStorage.hasNonConsumable
        }
        set(value) {
            sessionStorage.hasNonConsumable = value
        }

    /**
     * These counters live only in storage, so a += reads the stored value and then writes it back.
     */
    var numberOfPresentationsDisplayed: Int
        get() {
            return sessionStorage.numberOfPresentationsDisplayed
        }
        set(value) {
            sessionStorage.numberOfPresentationsDisplayed = value
        }

    var numberOfPresentationsDismissed: Int
        get() {
            return sessionStorage.numberOfPresentationsDismissed
        }
        set(value) {
            sessionStorage.numberOfPresentationsDismissed = value
        }

    var numberOfAppSessions: Int
        get() {
            return sessionStorage.numberOfAppSessions
        }
        set(value) {
            sessionStorage.numberOfAppSessions = value
        }


    fun updateStorage(subscriptions: List<PLYSubscriptionData>) {
        sessionStorage.update(subscriptions)
    }

}
