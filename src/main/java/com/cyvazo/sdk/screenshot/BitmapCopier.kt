package com.cyvazo.sdk.screenshot

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

/**
 * Copies what a surface shows into a bitmap; the copy is reported on [handler]'s own thread, so a
 * caller may wait for it on any other thread.
 */
internal abstract class BitmapCopier {

    protected val handler: Handler by lazy {
        Handler(HandlerThread("BitmapCopier").apply { start() }.looper)
    }

    /** True when the copy was made into [bitmap]. */
    abstract fun requestCopy(surface: Surface, srcRect: Rect, bitmap: Bitmap): Boolean
}
