/*
 * Draws the captured bitmap of each surface holder in the root onto the constructor's canvas, for
 * every holder whose view is present and passes the predicate. The null source rect and paint draw
 * the whole bitmap, scaled into the view's recorded rect.
 */
package com.cyvazo.sdk.screenshot

import android.view.SurfaceView

internal class SurfaceDrawer(
    private val root: ScreenshotConstructor.ViewHolder.Root,
    private val screenshotConstructor: ScreenshotConstructor
) : Function1<Function1<SurfaceView, Boolean>, Unit> {
    override fun invoke(predicate: (SurfaceView) -> Boolean) {
        root.surfaceViewHolders.forEach { surface ->
            surface.view?.takeIf { predicate.invoke(it) }?.let {
                screenshotConstructor.canvas.drawBitmap(
                    surface.bitmap,
                    null,
                    surface.viewDescription.rect,
                    null
                )
            }
        }
    }
}
