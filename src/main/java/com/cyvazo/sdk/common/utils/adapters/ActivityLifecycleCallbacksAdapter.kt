/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty default body, so an
 * implementer overrides only the lifecycle events it needs and silently ignores the rest.
 */
package com.cyvazo.sdk.common.utils.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface ActivityLifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * With this empty body outState is left unchanged unless an implementer overrides it.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
