package com.cyvazo.sdk.screenshot

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.PixelCopy
import android.view.Surface
import com.cyvazo.sdk.common.utils.Lock

internal class PixelCopier : BitmapCopier() {
    private val copyLock = Lock()

    override fun requestCopy(surface: Surface, srcRect: Rect, bitmap: Bitmap): Boolean {
        var success = false

        // copyLock is locked before the request and unlocked only by onCopyFinishedListener, which
        // PixelCopy calls on handler.
        copyLock.lock()
        try {
            // The result code given to the listener is never read, so success only means the
            // request was accepted.
            PixelCopy.request(surface, srcRect, bitmap, onCopyFinishedListener, handler)
            success = true
        } catch (e: IllegalArgumentException) {
            // Request rejected, copy is reported as failed
        }

        copyLock.waitToUnlock()

        return success
    }

    private val onCopyFinishedListener = PixelCopy.OnPixelCopyFinishedListener { copyLock.unlock() }
}
