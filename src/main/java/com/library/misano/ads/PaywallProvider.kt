/*
 * Contract for loading and showing paywalls by id, with failure and close callbacks and a host
 * Activity set by the caller.
 */
package com.library.misano.ads

import android.app.Activity

interface PaywallProvider {
    fun loadPaywall()
    fun showPaywall(id: String, context: Map<String, Any> = emptyMap())
    fun setOnFailureCallback(callback: (String, String) -> Unit)
    fun setOnPaywallClosedCallback(callback: () -> Unit)
    fun setActivity(activity: Activity)
}
