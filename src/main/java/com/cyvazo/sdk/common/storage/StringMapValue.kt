/*
 * Inline wrapper that marks a string-to-string map as a StorageValue.
 */
package com.cyvazo.sdk.common.storage

@JvmInline
internal value class StringMapValue(internal val value: Map<String, String>) : StorageValue
