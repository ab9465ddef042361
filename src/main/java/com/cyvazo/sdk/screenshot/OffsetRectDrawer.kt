/*
 * Shifts each given rectangle in place by the fixed offset, then draws it on the constructor's
 * canvas with its rect paint.
 */
package com.cyvazo.sdk.screenshot

import android.graphics.Rect

internal class OffsetRectDrawer(
    private val offsetX: Int,
    private val offsetY: Int,
    private val screenshotConstructor: ScreenshotConstructor
) : Function1<Rect, Unit> {
    override fun invoke(rect: Rect) {
        rect.offset(offsetX, offsetY)
        screenshotConstructor.canvas.drawRect(rect, screenshotConstructor.rectPaint)
    }
}
