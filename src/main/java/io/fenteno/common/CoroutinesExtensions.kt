/*
 * Shared coroutine plumbing: a timeout around callback-style suspension, and a default-dispatcher
 * scope tied to PLYManager.job whose uncaught exceptions are logged by one handler.
 */
package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * If block does not resume the continuation within timeout milliseconds, withTimeout cancels it
 * and throws a timeout cancellation exception.
 */
internal suspend fun <T> suspendCoroutineWithTimeout(timeout: Long, block: (CancellableContinuation<T>) -> Unit) = withTimeout(timeout) {
    suspendCancellableCoroutine(block)
}

val coroutinesExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    PLYLogger.e("Coroutine exception handled: ${throwable.message}")
}

val fentenoScope = CoroutineScope(
    Dispatchers.Default
            + PLYManager.job
            + coroutinesExceptionHandler)
