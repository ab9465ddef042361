/*
 * Gives implementers a coroutine scope on the main dispatcher, bound to their job.
 */
package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

interface PLYCoroutineScope : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    /**
     * Cancelling this job cancels every coroutine launched in the scope.
     */
    val job: Job
}
