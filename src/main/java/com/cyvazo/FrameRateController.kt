/*
 * Passes each new record index value to FrameCapturer as its maximum frame rate.
 */
package com.cyvazo

import com.cyvazo.sdk.capturer.FrameCapturer

class FrameRateController : RecordIndexListener {

    override fun onIndexChanged(value: Int) {
        FrameCapturer.setMaxFrameRate(value)
    }
}
