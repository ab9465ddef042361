package com.cyvazo.sdk.screenshot

/**
 * Returns the receiver itself when it is already mutable, otherwise a copy.
 */
internal fun <K : Any, V : Any> Map<K, V>.asMutableMap(): MutableMap<K, V> = this as? MutableMap ?: toMutableMap()
