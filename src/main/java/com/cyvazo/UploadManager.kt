package com.cyvazo

import com.cyvazo.sdk.storage.ISessionRecordingStorage

/**
 * The application's life as the SDK's parts need it: when no activity is shown any more the
 * application has settled (the application time tracker is told and the preferences are written);
 * when an activity is shown again the time tracker is told; a crash closes the active session
 * before the application's own crash handling runs.
 */
internal class UploadManager(
    private val lifecycleHandler: SdkLifecycle,
    private val sessionHandler: SessionHandler,
    private val navigationTracker: NavigationTracker,
    applicationTimeTracker: ApplicationTimeTracker,
    private val storage: ISessionRecordingStorage,
    private val commitPreferences: () -> Unit
) {
    private val handlers: List<HandlerData> = HandlerDataExtractor().extractAll(listOf(applicationTimeTracker))

    @Volatile
    private var settled = false

    init {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handlers.forEach { it.onApplicationCrash(throwable) }
            navigationTracker.trackCrash(ViewEvent("crash", throwable::class.java.simpleName))
            sessionHandler.closeSession(SessionEndReason.CRASH) {}
            commitPreferences()
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun detectSettled(activityShown: Boolean) {
        if (!activityShown && !settled) {
            settled = true
            handlers.forEach { it.onApplicationSettled() }
            commitPreferences()
        } else if (activityShown && settled) {
            settled = false
            lifecycleHandler.currentActivity?.let { activity -> handlers.forEach { it.onActivityStarted(activity) } }
        }
    }
}
