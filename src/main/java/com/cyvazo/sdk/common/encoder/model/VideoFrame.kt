/*
 * Data class holding a file path, duration and Orientation.
 */
package com.cyvazo.sdk.common.encoder.model

import com.cyvazo.Orientation

internal data class VideoFrame(
    val filePath: String,
    val duration: Long,
    val orientation: Orientation,
)
