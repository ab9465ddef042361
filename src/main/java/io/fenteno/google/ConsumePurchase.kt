/*
 * Consumes a purchase token through the billing client, suspending until ConsumeResponseCallback
 * either resumes with true or throws on a non-OK response.
 */
package io.fenteno.google

import com.android.billingclient.api.ConsumeParams
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun BillingRepository.consume(purchaseToken: String): Boolean {
    return suspendCancellableCoroutine<Boolean> { continuation ->

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingclient.consumeAsync(
            consumeParams,
            ConsumeResponseCallback(continuation)
        )
    }
}
