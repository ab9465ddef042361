/*
 * Suspends until the store's connect callback reports whether billing started, then resumes with
 * that flag and ignores the error.
 */
package io.fenteno.google

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun GoogleStore.connectAndAwait(): Boolean {
    return suspendCancellableCoroutine {
        this.connect { isStarted, _ ->
            it.resume(isStarted)
        }
    }
}
