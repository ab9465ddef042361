/*
 * Each overridden bitmap draw method sends its bitmap through ensureSoftwareBitmap before calling
 * the base Canvas method, so hardware-backed bitmaps reach the base Canvas as software copies. The
 * other arguments pass through unchanged.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build

/**
 * Canvas that copies bitmaps using Bitmap.Config.HARDWARE into software (ARGB_8888) bitmaps
 * before drawing them.
 */
internal class HardwareBitmapCopyCanvas : Canvas() {

    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) =
        super.drawBitmap(bitmap.ensureSoftwareBitmap(), left, top, paint)

    /**
     * The mesh overload is converted as well, so mesh drawing also gets a software bitmap.
     */
    override fun drawBitmapMesh(
        bitmap: Bitmap,
        meshWidth: Int,
        meshHeight: Int,
        verts: FloatArray,
        vertOffset: Int,
        colors: IntArray?,
        colorOffset: Int,
        paint: Paint?
    ) =
        super.drawBitmapMesh(
            bitmap.ensureSoftwareBitmap(),
            meshWidth,
            meshHeight,
            verts,
            vertOffset,
            colors,
            colorOffset,
            paint
        )

    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) =
        super.drawBitmap(bitmap.ensureSoftwareBitmap(), matrix, paint)

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) =
        super.drawBitmap(bitmap.ensureSoftwareBitmap(), src, dst, paint)

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) =
        super.drawBitmap(bitmap.ensureSoftwareBitmap(), src, dst, paint)

    companion object {
        fun Bitmap.ensureSoftwareBitmap(): Bitmap {
            // The SDK check comes first because the HARDWARE config exists only from API level O.
            // Below that level, and for any other config, the same instance is returned without a
            // copy.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config == Bitmap.Config.HARDWARE) {
                // A new immutable ARGB_8888 copy is made on every draw call, and nothing here
                // caches or recycles it.
                copy(Bitmap.Config.ARGB_8888, false)
            } else {
                this
            }
        }
    }
}
