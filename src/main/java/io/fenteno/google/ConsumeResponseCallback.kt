/*
 * Bridges the billing client's consume callback to a suspended coroutine. An OK response logs the
 * token and resumes with true. Any other response code logs the debug message and code, then
 * resumes with an IllegalStateException built from both.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import io.fenteno.ext.PLYLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ConsumeResponseCallback constructor(
    private val continuation: Continuation<Boolean>
) : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseTokenConsumed: String) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            PLYLogger.d("[GooglePlay] Consumed $purchaseTokenConsumed")
            continuation.resume(true)
        } else {
            PLYLogger.e(
                "[GooglePlay] Error consuming purchase with token $purchaseTokenConsumed" +
                    "\nMessage: ${billingResult.debugMessage}" +
                    "\nResponse code: ${billingResult.responseCode}"
            )
            // The caller of consume sees this exception thrown, so this callback never delivers
            // false.
            continuation.resumeWithException(IllegalStateException("${billingResult.debugMessage}: ${billingResult.responseCode}"))
        }
    }
}
