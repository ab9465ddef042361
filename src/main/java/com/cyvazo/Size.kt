/*
 * An immutable width and height pair. Both default to zero, and the data class gives it value
 * equality.
 */
package com.cyvazo

data class Size(
    val width: Int = 0,
    val height: Int = 0,
)
