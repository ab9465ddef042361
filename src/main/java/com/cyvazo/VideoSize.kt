package com.cyvazo

/**
 * The size of a record's video, in pixels.
 */
data class VideoSize(val width: Int, val height: Int)
