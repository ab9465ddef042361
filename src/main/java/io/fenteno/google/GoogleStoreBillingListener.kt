/*
 * Passes the result of one billing connection attempt to an optional callback, with true only on
 * setup, and removes the billing repository's listener after any of its three events. Only the
 * billing-not-available path also marks the store unavailable and passes along the error it
 * received.
 */
package io.fenteno.google

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError

internal class GoogleStoreBillingListener(
    private val callback: ((Boolean, PLYError?) -> Unit)?,
    private val store: GoogleStore
) : BillingRepository.BillingListener {

    override fun onBillingNotAvailable(e: PLYError?) {
        PLYLogger.w("[GooglePlay] billing not available")
        callback?.invoke(false, e)
        store.isAvailable = false
        store.billingRepository.removeListener()
    }

    override fun onDisconnected() {
        callback?.invoke(false, null)
        store.billingRepository.removeListener()
    }

    override fun onSetup() {
        callback?.invoke(true, null)
        store.billingRepository.removeListener()
    }
}
