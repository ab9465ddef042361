package com.library.revenew.network

import com.library.misano.utils.SdkLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

private const val TAG = "NetworkExtensions"

/**
 * Safely executes an API call and maps errors to NetworkResult.
 *
 * Converts HttpException to NetworkResult.Error and general exceptions
 * to NetworkResult.Exception for consistent error handling.
 *
 * @param apiCall The suspend function to execute
 * @return NetworkResult wrapping success, error, or exception
 */
suspend fun <T> safeApiCall(apiCall: suspend () -> T): NetworkResult<T> {
    // Only Exception is caught, so Errors such as OutOfMemoryError reach the caller.
    return try {
        val result = apiCall()
        NetworkResult.Success(result)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Exception) {
        SdkLogger.e(TAG, "API call failed: ${throwable.message}", throwable)
        ApiErrorMapper.mapError(throwable)
    }
}

/**
 * Executes an API call with retry logic for transient failures.
 *
 * Retries the operation based on configuration, waiting between attempts.
 * Only retries on retryable errors (timeouts, rate limits, server errors, network errors).
 *
 * @param config Retry configuration
 * @param apiCall The suspend function to execute
 * @return NetworkResult from the API call or last failure
 */
suspend fun <T> retryApiCall(
    config: RetryConfig = RetryConfig(),
    apiCall: suspend () -> NetworkResult<T>
): NetworkResult<T> {
    var lastError: NetworkResult<T>? = null

    // Makes up to maxRetries + 1 calls: maxRetries = 3 means four calls and at most three delays.
    // The returns inside repeat are non-local and leave retryApiCall.
    repeat(config.maxRetries + 1) { attempt ->
        val result = apiCall()

        lastError = result

        when (result) {
            is NetworkResult.Success -> {
                if (attempt > 0) {
                    SdkLogger.d(TAG, "API call succeeded after $attempt retries")
                }
                return result
            }
            is NetworkResult.Error -> {
                // HTTP error - check if retryable
                val isRetryable = isRetryableHttpCode(result.code)
                // The final attempt returns at once, so no delay follows the last failure.
                if (!isRetryable || attempt >= config.maxRetries) {
                    return result
                }

                // attempt is zero-based, so the first retry waits getDelayForAttempt(0).
                val delayMs = config.getDelayForAttempt(attempt)
                SdkLogger.w(
                    TAG,
                    "API call failed with HTTP ${result.code}, retrying in ${delayMs}ms " +
                        "(attempt ${attempt + 1}/${config.maxRetries})"
                )
                delay(delayMs)
            }
            is NetworkResult.Exception -> {
                // Exception - check if retryable
                val isRetryable = ApiErrorMapper.isRetryable(result.throwable)
                if (!isRetryable || attempt >= config.maxRetries) {
                    return result
                }

                val delayMs = config.getDelayForAttempt(attempt)
                SdkLogger.w(
                    TAG,
                    "API call failed with exception, retrying in ${delayMs}ms " +
                        "(attempt ${attempt + 1}/${config.maxRetries}): ${result.throwable.message}"
                )
                delay(delayMs)
            }
        }
    }

    // Reached only when maxRetries is negative and the loop never runs. Otherwise the last attempt
    // always returns.
    return lastError ?: NetworkResult.Exception(
        IllegalStateException("Retry logic failed unexpectedly")
    )
}

/**
 * Checks if an HTTP error code indicates a retryable error.
 *
 * @param code HTTP status code
 * @return true if the error should be retried
 */
private fun isRetryableHttpCode(code: Int): Boolean {
    // Keep in step with the HttpException branch of ApiErrorMapper.isRetryable.
    return code == 408 || code == 429 || code in 500..599
}
