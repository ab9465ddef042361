/*
 * Helpers for lists of timed values: append without consecutive repeats, or keep only the last
 * entry restamped.
 */
package com.cyvazo

internal fun <T, H : TimedValue<T, H>> MutableList<H>.addDistinct(toAdd: H) {
    // Compares value(), not time, so only a change of value is appended.
    if (isEmpty() || last().value() != toAdd.value()) {
        add(toAdd)
    }
}

internal fun <T, H : TimedValue<T, H>> List<H>.rebaseTime(time: Long): List<H> = when {
    isNotEmpty() -> listOf(last().withTime(time))
    else -> this
}
