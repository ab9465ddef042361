/*
 * Derives an encoder-friendly video size from the screen size: getVideoSize caps the height at the
 * smaller of half the screen dimension and maxVideoHeight, scales width by an
 * orientation-dependent aspect ratio, then makes both even and rounds them down to multiples of
 * 16.
 */
package com.cyvazo

import com.cyvazo.sdk.common.logger.Logger
import kotlin.math.min

internal object VideoSizeCalculator {

    private val TAG_FRAME_PROCESSING = "VideoFrameProcessingUtil"

    private fun computeScreenVideoSize(screenSize: Size, maxVideoHeight: Int): VideoSize {
        val aspectRatio = if (ApiUrlProvider.orientation() == Orientation.PORTRAIT) {
            screenSize.width.toFloat() / screenSize.height
        } else {
            screenSize.height.toFloat() / screenSize.width
        }

        val maxVideoDimension = getMaxVideoDimension(maxVideoHeight)

        // Example: portrait screen 1000x2000, screenDimension 2000, maxVideoHeight 1280 gives cap
        // min(1000, 1280) = 1000, ratio 0.5, size 500x1000.
        val videoSize = VideoSize((maxVideoDimension * aspectRatio).toInt(), getMaxVideoDimension(maxVideoHeight))

        Logger.privateI(8L, TAG_FRAME_PROCESSING, {
            "maxVideoSize() max video size calculated: videoSize = ${videoSize.describeVideoSize()}"
        })

        return videoSize
    }

    private fun getMaxVideoDimension(maxVideoHeight: Int): Int {
        return min((ApiUrlProvider.screenDimension() / 2).toInt(), maxVideoHeight)
    }

    fun getVideoSize(screenSize: Size, maxVideoHeight: Int): VideoSize {
        val maxVideoSize = computeScreenVideoSize(screenSize, maxVideoHeight)

        return alignToMacroblock(maxVideoSize.width, maxVideoSize.height)
    }

    private fun alignToMacroblock(optimalWidth: Int, optimalHeight: Int): VideoSize {
        // Continuing 500x1000: both are even, then 500-4 = 496 and 1000-8 = 992, giving 496x992.
        var videoWidth = optimalWidth
        var videoHeight = optimalHeight

        // Make sure that the width and height are not odd numbers
        if (videoWidth % 2 == 1) {
            videoWidth += 1
        }
        if (videoHeight % 2 == 1) {
            videoHeight += 1
        }

        // Align width and height down to multiples of 16
        return VideoSize(
                videoWidth - videoWidth % 16,
                videoHeight - videoHeight % 16
        )
    }
}
