/*
 * Supplies threads to an executor, naming each one from the given prefix plus a shared counter.
 */
package com.cyvazo.sdk.common.utils.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory(private val name: String) : ThreadFactory {
    private val threadCounter = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable).apply {
            // With prefix "io", the first thread is io_1 and the next io_2; incrementAndGet gives
            // concurrent calls distinct numbers.
            name = "${this@NamedThreadFactory.name}_${threadCounter.incrementAndGet()}"
        }
}
