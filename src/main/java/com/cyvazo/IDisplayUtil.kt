package com.cyvazo

/**
 * The screen's size and orientation.
 */
internal interface IDisplayUtil {
    fun screenSize(): Size
    fun screenDimension(): Double
    fun orientation(): Orientation
}
