/*
 * Turns billing repository connection events into the result of a suspended Boolean continuation.
 * Setup resumes it with true, while unavailability or disconnection resumes it with an exception.
 * Each handler checks isActive, so an event that arrives after cancellation or after an earlier
 * resume is ignored.
 */
package io.fenteno.google

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class WaitingBillingListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val store: GoogleStore
) : BillingRepository.BillingListener {
    /**
     * Marks the store unavailable even when the continuation is no longer active, and uses an
     * IllegalStateException when no error is supplied.
     */
    override fun onBillingNotAvailable(e: PLYError?) {
        PLYLogger.e("[GooglePlay] Store not available")
        store.isAvailable = false
        if (continuation.isActive) continuation.resumeWithException(
            e ?: IllegalStateException("Billing not available")
        )
    }

    override fun onDisconnected() {
        PLYLogger.d("[GooglePlay] Store disconnected")
        if (continuation.isActive) continuation.resumeWithException(
            IllegalStateException("Billing is disconnected")
        )
    }

    override fun onSetup() {
        try {
            if (continuation.isActive) continuation.resume(true)
        } catch (e: IllegalStateException) {
            // May already be resumed
        }
    }
}
