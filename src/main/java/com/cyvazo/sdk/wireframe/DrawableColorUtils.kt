package com.cyvazo.sdk.wireframe

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.cyvazo.sdk.common.utils.Colors
import com.cyvazo.sdk.screenshot.IntArrayPool
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton

/**
 * The colours a drawable shows: a plain colour as it is, anything else drawn small and averaged
 * into a grid of up to GRID x GRID cells.
 */
internal object DrawableColorUtils {

    private const val SAMPLE_SIZE = 32
    private const val GRID = 4

    private val gridPool = ColorGridPool()
    private val canvas = HardwareBitmapCopyCanvas()

    /**
     * [rect] is the part of the drawable to sample, in the drawable's own size (its intrinsic size,
     * or its bounds when it has none); null samples all of it.
     */
    @Synchronized
    fun colorsOf(drawable: Drawable, rect: Rect?): Colors {
        if (drawable is ColorDrawable) return Colors(drawable.color)

        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else drawable.bounds.width()
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else drawable.bounds.height()
        if (width <= 0 || height <= 0) return Colors(Color.TRANSPARENT)

        val sampleWidth = minOf(width, SAMPLE_SIZE)
        val sampleHeight = minOf(height, SAMPLE_SIZE)
        val bitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, Bitmap.Config.ARGB_8888)
        val bounds = Rect(drawable.bounds)
        canvas.setBitmap(bitmap)
        canvas.save()
        canvas.scale(sampleWidth / width.toFloat(), sampleHeight / height.toFloat())
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawable.bounds = bounds
        canvas.restore()
        canvas.setBitmap(null)

        // The sampled part, in the small bitmap's pixels.
        val part = RectF(rect ?: Rect(0, 0, width, height))
        val left = (part.left * sampleWidth / width).toInt().coerceIn(0, sampleWidth - 1)
        val top = (part.top * sampleHeight / height).toInt().coerceIn(0, sampleHeight - 1)
        val right = (part.right * sampleWidth / width).toInt().coerceIn(left + 1, sampleWidth)
        val bottom = (part.bottom * sampleHeight / height).toInt().coerceIn(top + 1, sampleHeight)
        val partWidth = right - left
        val partHeight = bottom - top

        val pixels = IntArrayPool.obtainArray(partWidth * partHeight)
        bitmap.getPixels(pixels, 0, partWidth, left, top, partWidth, partHeight)
        bitmap.recycle()

        val grid = gridPool.obtainGrid(minOf(GRID, partWidth), minOf(GRID, partHeight))
        for (y in 0 until partHeight) {
            for (x in 0 until partWidth) {
                val pixel = pixels[y * partWidth + x]
                grid.getCellAt(x * grid.width / partWidth, y * grid.height / partHeight)
                    .accumulate(Color.alpha(pixel), Color.red(pixel), Color.green(pixel), Color.blue(pixel))
            }
        }
        IntArrayPool.releaseArray(pixels)

        return Colors(grid.width, grid.height, (0 until grid.width * grid.height).map { grid.getCell(it).average() })
    }
}

/**
 * The drawable as a skeleton over its bounds, or null when it is empty or hardly visible. It clips
 * (hides what lies under it) when it is fully opaque.
 */
internal fun Drawable.toSkeleton(): Skeleton? {
    if (bounds.isEmpty) return null
    val colors = DrawableColorUtils.colorsOf(this, null)
    if (!colors.isClearlyVisible) return null
    val radius = if (android.os.Build.VERSION.SDK_INT >= 24) ((this as? GradientDrawable)?.cornerRadius ?: 0f).toInt() else 0
    return Skeleton(
        Skeleton.Type.GENERAL,
        colors,
        radius,
        Rect(bounds),
        null,
        null,
        colors.values.all { Color.alpha(it) == 255 }
    )
}

/** Rounds [src] outwards into [dst]. */
internal fun mapToRect(dst: Rect, src: RectF) {
    src.roundOut(dst)
}
