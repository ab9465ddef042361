/*
 * Supplies the lazy initializer for the directory size cache: each invoke creates a new
 * single-thread executor built with a named thread factory.
 */
package com.cyvazo.sdk.storage

import com.cyvazo.sdk.common.utils.thread.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object CalculationServiceProvider : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor(NamedThreadFactory("fsize"))
    }
}
