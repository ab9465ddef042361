/*
 * Lets += append a String or a Char to a StringBuilder.
 */
package com.cyvazo.sdk.common.utils.extensions

internal operator fun StringBuilder.plusAssign(value: String) {
    append(value)
}

internal operator fun StringBuilder.plusAssign(c: Char) {
    append(c)
}
