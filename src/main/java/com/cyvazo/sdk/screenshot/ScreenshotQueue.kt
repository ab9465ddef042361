/*
 * Runs screenshot work on one dedicated thread that starts as soon as the queue is created. offer
 * accepts a task only while the worker is idle: it runs the preprocess step on the caller's thread
 * under the lock and, if that returns true, hands the process step to the worker; otherwise it
 * returns false and nothing runs. post defers work while the worker is busy, keeping only the
 * latest deferral, and runs it at once on the caller's thread when the worker is idle. The running
 * flag stays true until the worker has finished its task and run every deferred follow-up.
 */
package com.cyvazo.sdk.screenshot

import java.util.concurrent.atomic.AtomicBoolean

internal class ScreenshotQueue {

    private val worker = ScreenshotWorker()

    fun post(process: () -> Unit) {
        worker.schedule(ProcessTask(process))
    }

    fun offer(
        preprocess: () -> Boolean,
        process: () -> Unit
    ): Boolean = worker.submit(PreprocessedTask(preprocess, process))

    private inner class ScreenshotWorker : Thread("ScreenshotConstructor") {
        private val monitor = Object()
        private val running = AtomicBoolean()

        private var pendingTask: PreprocessedTask? = null
        private var pendingProcess: ProcessTask? = null

        init {
            start()
        }

        override fun run() {
            while (true) {
                val task = synchronized(monitor) {
                    // Waiting in a loop covers spurious wakeups, and interruptions are swallowed
                    // so the thread never leaves this wait.
                    while (pendingTask == null) {
                        try {
                            monitor.wait()
                        } catch (throwable: Throwable) {
                        }
                    }

                    running.set(true)
                    pendingTask.also { pendingTask = null }
                }

                // The task runs outside the lock, so callers of offer and post are not blocked
                // while it runs.
                task?.process?.invoke()

                while (true) {
                    val deferred = synchronized(monitor) {
                        pendingProcess.also {
                            pendingProcess = null
                            // Running is cleared inside the lock only when nothing is pending, so
                            // a racing schedule either stores work that this loop picks up or sees
                            // the worker idle and runs the work itself.
                            if (it == null) running.set(false)
                        }
                    } ?: break
                    deferred.process.invoke()
                }
            }
        }

        // Hands the task to the worker only when it is idle and preprocessing succeeds
        fun submit(task: PreprocessedTask): Boolean = synchronized(monitor) {
            // A busy worker rejects the task without calling its preprocess step.
            if (isAlive && running.get()) {
                return false
            }
            return if (task.preprocess.invoke()) {
                pendingTask = task
                running.set(true)
                monitor.notifyAll()
                true
            } else {
                false
            }
        }

        // Defers the task while the worker is busy, otherwise runs it on the calling thread
        fun schedule(task: ProcessTask) {
            synchronized(monitor) {
                if (isAlive && running.get()) {
                    // This overwrites any earlier deferred task, so only the most recent one runs.
                    pendingProcess = task
                } else {
                    // This runs while holding the monitor, so a concurrent submit waits until it
                    // finishes.
                    task.process.invoke()
                }
            }
        }
    }

    private class ProcessTask(val process: () -> Unit)

    private class PreprocessedTask(
        val preprocess: () -> Boolean,
        val process: () -> Unit
    )
}
