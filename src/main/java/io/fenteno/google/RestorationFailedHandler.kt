/*
 * Publishes a RestorationFailed state that carries the silent flag and wraps the throwable as
 * RestorationFailedWithError.
 */
package io.fenteno.google

import io.fenteno.ext.State
import io.fenteno.models.PLYError

fun BillingRepository.handleRestorationFailed(isSilent: Boolean, e: Throwable) {
    state.value = State.RestorationFailed(isSilent).apply {
        error = PLYError.RestorationFailedWithError(e)
    }
}
