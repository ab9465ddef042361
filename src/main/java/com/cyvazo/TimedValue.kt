package com.cyvazo

/**
 * A value taken at a time, that can be copied to another time.
 */
internal interface TimedValue<T, H : TimedValue<T, H>> {
    fun value(): T
    fun withTime(newTime: Long): H
}
