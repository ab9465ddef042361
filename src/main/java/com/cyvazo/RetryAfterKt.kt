/*
 * Reads a numeric "retry-after" header. It gives null when the header is missing or not an
 * integer.
 */
package com.cyvazo

internal val <T> TaskResult<T>.retryAfter: Int? get() = headers.find { it.name == "retry-after" }?.value?.toIntOrNull()
