package com.cyvazo.sdk.screenshot

/**
 * Returns the receiver itself when it is a mutable hash map, otherwise a copy.
 */
internal fun <K : Any, V : Any> Map<K, V>.asMutableMap(): MutableMap<K, V> = this as? HashMap ?: toMutableMap()
