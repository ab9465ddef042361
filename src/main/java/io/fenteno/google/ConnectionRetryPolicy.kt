/*
 * Runs block after an exponential-backoff delay until the shared attempt counter reaches maxRetry;
 * nothing here resets that counter.
 */
package io.fenteno.google

import kotlinx.coroutines.delay
import kotlin.math.pow

internal suspend fun connectionRetryPolicy(block: () -> Unit ) {
    val retryAttemptCount = BillingRepository.RetryPolicies.retryCounter.getAndIncrement()

    if (retryAttemptCount < BillingRepository.RetryPolicies.maxRetry){
        // Exponential backoff: base delay doubled on each attempt
        val delayTime = (2f.pow(retryAttemptCount) * BillingRepository.RetryPolicies.baseDelayMillis)
        delay(delayTime.toLong())
        block()
    }
}
