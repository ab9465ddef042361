/*
 * Pools IntArray buffers by exact length so repeated work can reuse them instead of allocating new
 * ones. obtainArray hands out the first unlocked holder whose array has the requested size, or
 * creates and registers a new holder, and in both cases marks it locked with a fresh timestamp.
 * releaseArray unlocks the holder of the given array and drops other unlocked holders that have
 * sat idle too long. Both operations synchronize on the holder list, so callers may be on
 * different threads but must pass back the exact array they obtained.
 */
package com.cyvazo.sdk.screenshot

import java.util.LinkedList

internal object IntArrayPool {
    private val holders = LinkedList<IntArrayHolder>()

    fun obtainArray(length: Int): IntArray {
        // Only an equal size matches, so a request for 100 never reuses a 200-element array and
        // each length gets its own holders.
        return synchronized(holders) {
            holders
                .firstOrNull { !it.isLocked && it.array.size == length }
                ?.let {
                    it.lastUsedTime = System.currentTimeMillis()
                    it.isLocked = true
                    it.array
                }
                ?: run {
                    IntArrayHolder(length)
                        .apply {
                            holders.add(this)

                            lastUsedTime = System.currentTimeMillis()
                            isLocked = true
                        }
                        .array
                }
        }
    }

    // Unlocks the given array and drops unlocked holders unused for 10 seconds
    fun releaseArray(array: IntArray) {
        // A holder counts as expired when it was last obtained more than 10,000 ms before this
        // call.
        val expirationTime = System.currentTimeMillis() - 1000 * 10
        synchronized(holders) {
            holders.iterator().apply {
                while (hasNext()) {
                    next().run {
                        when {
                            // Matching is by reference, and the first branch wins, so the released
                            // holder is unlocked but never removed in the same pass.
                            holds(array) -> unlock()
                            isExpired(expirationTime) -> remove()
                        }
                    }
                }
            }
        }
    }

    private class IntArrayHolder(
        size: Int
    ) {
        val array = IntArray(size)

        var isLocked: Boolean = false
        var lastUsedTime: Long = 0L

        fun unlock() {
            isLocked = false
        }

        fun holds(array: IntArray) = this@IntArrayHolder.array === array

        fun isExpired(expirationTime: Long) = !isLocked && lastUsedTime < expirationTime

        override fun toString() = "IntArrayHolder(size: ${array.size}, isLocked: $isLocked)"
    }
}
