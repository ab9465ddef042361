/*
 * Declares something that takes an x/y position and exposes a timestamp.
 */
package com.cyvazo

internal interface Tracker {

    fun setPosition(x: Double, y: Double)
    val timestamp: Long
}
