package com.library.revenew.network

/**
 * Outcome of a network call: the decoded body, an HTTP error, or an exception.
 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()

    data class Error(
        val code: Int,
        val message: String,
        val throwable: Throwable? = null
    ) : NetworkResult<Nothing>()

    data class Exception(val throwable: Throwable) : NetworkResult<Nothing>()
}
