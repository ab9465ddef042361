/*
 * A TimeRange whose bounds carry memory figures, plus the system's low-memory flag.
 */
package com.cyvazo

internal class MemorySnapshot(
    start: Long,
    end: Long,
    val isLowMemory: Boolean
) : TimeRange(start, end)
