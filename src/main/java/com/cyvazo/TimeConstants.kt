/*
 * Exposes fixed durations in milliseconds, computed once through TimeUnit and read through
 * getters.
 */
package com.cyvazo

import java.util.concurrent.TimeUnit

internal object TimeConstants {
    /**
     * 15 seconds converts to 15000 ms, and two minutes to 120000 ms.
     */
    private val FIFTEEN_SECONDS = TimeUnit.SECONDS.toMillis(15)

    private val ONE_HOUR = TimeUnit.HOURS.toMillis(1)

    private val ONE_MINUTE = TimeUnit.MINUTES.toMillis(1)

    private val TWO_MINUTES = TimeUnit.MINUTES.toMillis(2)

    val fifteenSeconds: Long
        get() = FIFTEEN_SECONDS

    val oneHour: Long
        get() = ONE_HOUR

    val oneMinute: Long
        get() = ONE_MINUTE

    val twoMinutes: Long
        get() = TWO_MINUTES
}
