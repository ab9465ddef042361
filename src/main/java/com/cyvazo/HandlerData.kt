package com.cyvazo

import android.app.Activity

/**
 * Told about the application's life: settled in the background (or closed), crashed, an activity
 * started. Each method does nothing unless overridden.
 */
interface HandlerData {
    fun onApplicationSettled() {}
    fun onApplicationCrash(cause: Throwable) {}
    fun onActivityStarted(activity: Activity) {}
}
