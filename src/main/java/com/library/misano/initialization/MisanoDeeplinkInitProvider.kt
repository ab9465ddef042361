package com.library.misano.initialization

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Started by the system with the app, before any activity: watches activities until the SDK
 * is built, so the SDK can use the first activity and handle the deep link that cold-started
 * the app.
 */
class MisanoDeeplinkInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val application = context?.applicationContext as? Application ?: return true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (firstActivityRef?.get() == null) firstActivityRef = WeakReference(activity)
                val intent = activity.intent
                if (intent?.data != null && !coldStartCaptured) {
                    coldStartCaptured = true
                    pendingColdStart = WeakReference(activity) to intent
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (firstActivityRef?.get() === activity) firstActivityRef = null
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        @Volatile
        private var firstActivityRef: WeakReference<Activity>? = null

        @Volatile
        private var pendingColdStart: Pair<WeakReference<Activity>, Intent>? = null

        @Volatile
        private var coldStartCaptured = false

        /** The first activity created, while it is alive. */
        val firstActivity: Activity?
            get() = firstActivityRef?.get()

        /**
         * The activity and intent that cold-started the app with a deep link, once: later calls
         * return null.
         */
        @Synchronized
        fun consumePendingColdStartIntent(): Pair<Activity?, Intent>? {
            val pending = pendingColdStart ?: return null
            pendingColdStart = null
            return pending.first.get() to pending.second
        }
    }
}
