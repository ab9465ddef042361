/*
 * Formats a packed ARGB int as # plus eight uppercase hex digits, so 0xFF00FF00 gives #FF00FF00.
 */
package com.cyvazo.sdk.common.utils.extensions

internal fun Int.toArgbHexString(): String = String.format("#%08X", this and -0x1) // A|R|G|B
