package com.cyvazo.sdk.common.utils.extensions

/**
 * True when every bit of [flags] is set.
 */
internal fun Long.areFlagsEnabled(flags: Long): Boolean = this and flags == flags

/**
 * Sets or clears the bits of [flags].
 */
internal fun Long.setFlags(flags: Long, value: Boolean): Long = if (value) this or flags else this and flags.inv()
