package com.cyvazo.sdk.screenshot

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.PixelCopy
import android.view.Surface
import com.cyvazo.sdk.common.utils.Lock

internal class PixelCopier : BitmapCopier() {
    private val copyLock = Lock()

    @Volatile
    private var copyResult = PixelCopy.SUCCESS

    override fun requestCopy(surface: Surface, srcRect: Rect, bitmap: Bitmap): Boolean {
        var success = false

        // copyLock is locked before the request and unlocked only by onCopyFinishedListener, which
        // PixelCopy calls on handler.
        copyLock.lock()
        try {
            // The result code given to the listener is checked once the copy finishes.
            PixelCopy.request(surface, srcRect, bitmap, onCopyFinishedListener, handler)
            success = true
        } catch (e: IllegalArgumentException) {
            // Request rejected, copy is reported as failed
            copyLock.unlock()
        }

        copyLock.waitToUnlock()
        success = success && copyResult == PixelCopy.SUCCESS

        return success
    }

    private val onCopyFinishedListener = PixelCopy.OnPixelCopyFinishedListener {
        copyResult = it
        copyLock.unlock()
    }
}
