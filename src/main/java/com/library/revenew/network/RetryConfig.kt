package com.library.revenew.network

/**
 * Retry behaviour for transient network failures: up to [maxRetries] retries after the first
 * attempt, waiting an exponentially growing delay (capped at [maxDelayMs]) between attempts.
 */
data class RetryConfig(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 1000L,
    val maxDelayMs: Long = 10000L,
    val multiplier: Double = 2.0
) {
    /**
     * Delay before the retry that follows the given zero-based attempt: 1000, 2000, 4000 ms, ...
     */
    fun getDelayForAttempt(attempt: Int): Long {
        var delay = initialDelayMs.toDouble()
        repeat(attempt) { delay *= multiplier }
        return delay.toLong().coerceAtMost(maxDelayMs)
    }
}
