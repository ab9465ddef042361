/*
 * Inline wrapper that marks a single string as a StorageValue.
 */
package com.cyvazo.sdk.common.storage

@JvmInline
internal value class StringValue(internal val value: String) : StorageValue
