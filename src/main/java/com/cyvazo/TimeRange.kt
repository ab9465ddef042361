/*
 * Holds an immutable pair of Long values, start and end, and is open for subclassing.
 */
package com.cyvazo

internal open class TimeRange(val start: Long, val end: Long)
