/*
 * Paints every rectangle in every map value as a faint fill plus an outline in the given color,
 * after shifting each rectangle in place by the offset; map keys are ignored.
 */
package com.cyvazo.sdk.screenshot

import android.graphics.Paint
import android.graphics.Rect

internal class RegionPainter(
    private val offsetX: Int,
    private val offsetY: Int,
    private val screenshotConstructor: ScreenshotConstructor
) : Function2<Map<*, List<Rect>>, Int, Unit> {
    override fun invoke(map: Map<*, List<Rect>>, color: Int) {
        map.forEach {
            it.value.forEach {
                it.offset(offsetX, offsetY)

                screenshotConstructor.regionPaint.style = Paint.Style.FILL
                screenshotConstructor.regionPaint.color = color
                // Alpha must be set after color, because setting the color also replaces the
                // alpha; 50 out of 255 keeps the fill faint.
                screenshotConstructor.regionPaint.alpha = 50
                screenshotConstructor.canvas.drawRect(it, screenshotConstructor.regionPaint)

                screenshotConstructor.regionPaint.style = Paint.Style.STROKE
                // Setting the color again restores full opacity, so the outline is drawn solid
                // over the faint fill.
                screenshotConstructor.regionPaint.color = color
                screenshotConstructor.canvas.drawRect(it, screenshotConstructor.regionPaint)
            }
        }
    }
}
