package com.cyvazo.sdk.common.utils

/**
 * A count that waitToComplete waits to fall to zero.
 */
internal class Barrier(private var count: Int = 0) {

    private val lock = Object()

    fun increase() = synchronized(lock) { count++ }

    fun decrease() = synchronized(lock) {
        count--
        if (count <= 0) lock.notifyAll()
    }

    fun waitToComplete() = synchronized(lock) {
        while (count > 0) lock.wait()
    }
}
