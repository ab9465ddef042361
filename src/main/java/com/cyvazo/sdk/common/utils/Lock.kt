package com.cyvazo.sdk.common.utils

/**
 * A latch: lock, then unlock from another thread; waitToUnlock blocks while it is locked.
 */
class Lock {

    private val monitor = Object()
    private var locked = false

    fun lock() = synchronized(monitor) { locked = true }

    fun unlock() = synchronized(monitor) {
        locked = false
        monitor.notifyAll()
    }

    fun waitToUnlock() = synchronized(monitor) {
        while (locked) monitor.wait()
    }
}
