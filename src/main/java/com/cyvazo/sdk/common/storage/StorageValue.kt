package com.cyvazo.sdk.common.storage

/**
 * A value kept in the SDK's preferences, written to JSON with its type (ValueMapJsonKt).
 */
internal sealed interface StorageValue

@JvmInline
internal value class IntValue(internal val value: Int) : StorageValue

@JvmInline
internal value class LongValue(internal val value: Long) : StorageValue

@JvmInline
internal value class FloatValue(internal val value: Float) : StorageValue

@JvmInline
internal value class BooleanValue(internal val value: Boolean) : StorageValue
