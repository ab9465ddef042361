@file:JvmName("ThreadUtils")

package com.cyvazo.sdk.common.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs [block] on a new background thread, which is returned already started.
 */
internal fun runOnBackgroundThread(block: () -> Unit): Thread =
    Thread(block, "sl-background").apply { start() }

/**
 * Runs [block] on the main thread and waits until it has run; on the main thread it runs at once.
 */
internal fun runOnUiThreadSync(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
        return
    }
    val latch = CountDownLatch(1)
    Handler(Looper.getMainLooper()).post {
        try {
            block()
        } finally {
            latch.countDown()
        }
    }
    latch.await()
}

/**
 * Runs the tasks on at most [parallelism] threads and returns their results in the tasks' order.
 */
internal fun <T> List<() -> T>.runOnBackgroundThreadInParallel(parallelism: Int): List<T> {
    if (isEmpty()) return emptyList()
    val executor = Executors.newFixedThreadPool(parallelism.coerceAtMost(size))
    try {
        val futures: List<Future<T>> = map { task -> executor.submit<T> { task() } }
        return futures.map { it.get() }
    } finally {
        executor.shutdown()
    }
}
