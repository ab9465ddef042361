package com.library.revenew.network

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Maps Throwable exceptions to NetworkResult error types.
 *
 * Provides consistent error mapping across all API calls.
 */
object ApiErrorMapper {

    /**
     * Maps a Throwable to a NetworkResult.Error or NetworkResult.Exception.
     *
     * @param throwable The exception to map
     * @return NetworkResult with appropriate error information
     */
    fun mapError(throwable: Throwable): NetworkResult<Nothing> {
        // UnknownHostException and SocketTimeoutException are IOException subclasses, so their
        // branches must stay above the IOException branch or they would get the generic "Network
        // error" message.
        return when (throwable) {
            is HttpException -> {
                val code = throwable.code()
                NetworkResult.Error(
                    code = code,
                    message = getHttpErrorMessage(code),
                    throwable = throwable
                )
            }
            is UnknownHostException -> {
                NetworkResult.Exception(
                    IOException("No internet connection", throwable)
                )
            }
            is SocketTimeoutException -> {
                NetworkResult.Exception(
                    IOException("Request timeout", throwable)
                )
            }
            is IOException -> {
                NetworkResult.Exception(
                    IOException("Network error: ${throwable.message}", throwable)
                )
            }
            else -> {
                // Failures that are not IOException or HttpException keep their own type here.
                NetworkResult.Exception(throwable)
            }
        }
    }

    /**
     * Gets a human-readable message for HTTP error codes.
     *
     * @param code HTTP status code
     * @return Human-readable error message
     */
    private fun getHttpErrorMessage(code: Int): String = when (code) {
        // Exact codes must come before the range branches because the first match wins: 418 gives
        // "Client Error" and 302 gives "HTTP Error 302".
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        408 -> "Request Timeout"
        429 -> "Too Many Requests"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        504 -> "Gateway Timeout"
        in 400..499 -> "Client Error"
        in 500..599 -> "Server Error"
        else -> "HTTP Error $code"
    }

    /**
     * Checks if an error is retryable.
     *
     * @param throwable The exception to check
     * @return true if the error should be retried
     */
    fun isRetryable(throwable: Throwable): Boolean {
        // Any IOException is retryable, including UnknownHostException. The HTTP codes here must
        // stay in step with isRetryableHttpCode in NetworkExtensions.
        return when (throwable) {
            is HttpException -> {
                val code = throwable.code()
                // Retry on timeout, rate limit, and server errors
                code == 408 || code == 429 || code in 500..599
            }
            is SocketTimeoutException -> true
            is IOException -> true
            else -> false
        }
    }
}
