/*
 * Works out where an ImageView's drawable lands inside the view and which part of the drawable is
 * visible, then records that area as one skeleton. getSkeletons first lets the base descriptor add
 * its own skeletons. It then picks a branch by scale type to fill drawRect, in view coordinates,
 * and drawableRect, in drawable pixels. Finally it clips drawRect to the view bounds and samples
 * the drawable's colours inside drawableRect. The three Rect fields are scratch state that each
 * call overwrites.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import kotlin.reflect.KClass
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton

internal open class ImageViewDescriptor : ViewDescriptor() {

    /**
     * Local bounds of the view; left and top stay 0 from construction, and only right and bottom
     * are set before clipping.
     */
    private val viewRect = Rect()
    /**
     * Where the drawable is drawn, in view coordinates; each scale-type branch fills it, then
     * intersect clips it in place.
     */
    private val drawRect = Rect()
    /**
     * Part of the drawable, in its own pixels, that ends up on screen; it is passed to the colour
     * sampling.
     */
    private val drawableRect = Rect()

    override val intendedClass: KClass<*> = ImageView::class

    final override fun getExtractionMode(view: View) = ViewDescriptor.ExtractionMode.TRAVERSE

    /**
     * A clickable image is reported as a button, any other as an image.
     */
    override fun getType(view: View) =
        if (view.isClickable) Wireframe.Frame.Scene.Window.View.Type.BUTTON else Wireframe.Frame.Scene.Window.View.Type.IMAGE

    final override fun getSkeletons(view: View, result: MutableList<Skeleton>) {
        // Base skeletons are added first, so the image skeleton, if any, follows them in result.
        super.getSkeletons(view, result)

        if (view !is ImageView) return
        // Without a drawable there is nothing to place, so only the base skeletons remain.
        if (view.drawable == null) return

        when (view.scaleType) {
            // Unscaled and centred, ignoring padding. Example: a 200x100 drawable in a 150x150
            // view gives drawRect (0,25,150,125) and drawableRect (25,0,175,100), the middle 150
            // columns of the drawable.
            ImageView.ScaleType.CENTER -> {
                val drawable = view.drawable
                val width = drawable.contentWidth
                val height = drawable.contentHeight
                val shownWidth = Math.min(width, view.width)
                val shownHeight = Math.min(height, view.height)
                drawRect.set(
                    (view.width - shownWidth) / 2,
                    (view.height - shownHeight) / 2,
                    (view.width + shownWidth) / 2,
                    (view.height + shownHeight) / 2
                )
                drawableRect.set(
                    ((width - view.width) / 2).coerceAtLeast(0),
                    ((height - view.height) / 2).coerceAtLeast(0),
                    ((view.width + width) / 2).coerceAtMost(width),
                    ((view.height + height) / 2).coerceAtMost(height)
                )
            }

            // Scaled by the larger of the two ratios so the padded area is covered, then centred
            // with the overflow cropped. Example: a 100x50 drawable in a 100x100 view without
            // padding gives scaleX 1, scaleY 2, scaled size 200x100, drawRect (-50,0,150,100),
            // inverseScale 0.5 and drawableRect (24,0,76,50).
            ImageView.ScaleType.CENTER_CROP -> {
                val drawable = view.drawable
                val dwidth = drawable.contentWidth
                val dheight = drawable.contentHeight

                val vwidth: Int = view.width - view.paddingLeft - view.paddingRight
                val vheight: Int = view.height - view.paddingTop - view.paddingBottom

                val scaleX = vwidth / dwidth.toFloat()
                val scaleY = vheight / dheight.toFloat()
                val scaledWidth = Math.max(vwidth, (dwidth * scaleY).toInt())
                val scaledHeight = Math.max(vheight, (dheight * scaleX).toInt())

                // Drawable pixels per view pixel
                val inverseScale = 1f / Math.max(scaleX, scaleY)

                val left = (vwidth - scaledWidth) / 2 + view.paddingLeft
                val top = (vheight - scaledHeight) / 2 + view.paddingTop
                val right = (vwidth + scaledWidth) / 2 + view.paddingLeft
                val bottom = (vheight + scaledHeight) / 2 + view.paddingTop

                drawRect.set(left, top, right, bottom)

                /* the part of the drawable that is cropped away is left out */
                drawableRect.set(
                    -(left.coerceAtMost(0) * inverseScale + 0.5f).toInt(),
                    -(top.coerceAtMost(0) * inverseScale + 0.5f).toInt(),
                    dwidth + ((right - scaledWidth).coerceAtMost(0) * inverseScale + 0.5f).toInt(),
                    dheight + ((bottom - scaledHeight).coerceAtMost(0) * inverseScale + 0.5f).toInt()
                )
            }

            // Like FIT_CENTER but never enlarges, because each side is also capped at the
            // drawable's own size. Example: a 50x20 drawable in a 200x100 view stays 50x20 and is
            // centred at (75,40,125,60).
            ImageView.ScaleType.CENTER_INSIDE -> {
                val drawable = view.drawable
                val width = drawable.contentWidth
                val height = drawable.contentHeight
                val vw = view.width - view.paddingLeft - view.paddingRight
                val vh = view.height - view.paddingTop - view.paddingBottom
                val clw = Math.min(Math.min(vw, (vh / height.toFloat() * width).toInt()), width)
                val clh = Math.min(Math.min(vh, (height * (vw / width.toFloat())).toInt()), height)
                drawRect.set(
                    (vw - clw) / 2 + view.paddingLeft,
                    (vh - clh) / 2 + view.paddingTop,
                    (vw + clw) / 2 + view.paddingLeft,
                    (vh + clh) / 2 + view.paddingTop
                )
                drawableRect.set(0, 0, width, height)
            }

            // Scaled uniformly to fit the padded area and centred; a null scale type is treated
            // the same. Example: a 50x20 drawable in a 200x100 view gives sw 200, sh 80 and
            // drawRect (0,10,200,90).
            ImageView.ScaleType.FIT_CENTER, null -> {
                val drawable = view.drawable
                val width = drawable.contentWidth
                val height = drawable.contentHeight
                val vw = view.width - view.paddingLeft - view.paddingRight
                val vh = view.height - view.paddingTop - view.paddingBottom
                // The fitted width is the smaller of the full width and the width implied by
                // filling the height; sh does the same for height.
                val sw = Math.min(vw, (vh / height.toFloat() * width).toInt())
                val sh = Math.min(vh, (height * (vw / width.toFloat())).toInt())
                drawRect.set(
                    (vw - sw) / 2 + view.paddingLeft,
                    (vh - sh) / 2 + view.paddingTop,
                    (vw + sw) / 2 + view.paddingLeft,
                    (vh + sh) / 2 + view.paddingTop
                )
                drawableRect.set(0, 0, width, height)
            }

            // Same fitted size as FIT_CENTER, anchored to the bottom-right of the padded area; the
            // 50x20 in 200x100 example gives (0,20,200,100).
            ImageView.ScaleType.FIT_END -> {
                val drawable = view.drawable
                val width = drawable.contentWidth
                val height = drawable.contentHeight
                val vw = view.width - view.paddingLeft - view.paddingRight
                val vh = view.height - view.paddingTop - view.paddingBottom
                val sw = Math.min(vw, (vh / height.toFloat() * width).toInt())
                val sh = Math.min(vh, (height * (vw / width.toFloat())).toInt())
                drawRect.set(
                    view.paddingLeft + vw - sw,
                    view.paddingTop + vh - sh,
                    view.width - view.paddingRight,
                    view.height - view.paddingBottom
                )
                drawableRect.set(0, 0, width, height)
            }

            // Same fitted size, anchored at the top-left padding corner; the same example gives
            // (0,0,200,80).
            ImageView.ScaleType.FIT_START -> {
                val drawable = view.drawable
                val vw = view.width - view.paddingLeft - view.paddingRight
                val vh = view.height - view.paddingTop - view.paddingBottom
                val scaleX = vw.toFloat() / drawable.contentWidth
                val scaleY = vh.toFloat() / drawable.contentHeight
                val sw = Math.min(vw, (drawable.contentWidth * scaleY).toInt())
                val sh = Math.min(vh, (drawable.contentHeight * scaleX).toInt())
                drawRect.set(view.paddingLeft, view.paddingTop, view.paddingLeft + sw, view.paddingTop + sh)
                drawableRect.set(0, 0, drawable.contentWidth, drawable.contentHeight)
            }

            // Stretched over the whole padded area regardless of aspect ratio, so the whole
            // drawable is shown.
            ImageView.ScaleType.FIT_XY -> {
                val drawable = view.drawable
                drawRect.set(
                    view.paddingLeft,
                    view.paddingTop,
                    view.width - view.paddingRight,
                    view.height - view.paddingBottom
                )
                drawableRect.set(0, 0, drawable.contentWidth, drawable.contentHeight)
            }

            ImageView.ScaleType.MATRIX -> {
                // Placement comes from the ImageView's image matrix; see setDrawRect.
                drawRect.setDrawRect(view)
                drawableRect.set(0, 0, view.drawable.contentWidth, view.drawable.contentHeight)
            }

            else -> Unit
        }

        // Only right and bottom are set, since left and top of viewRect are never changed from 0.
        viewRect.right = view.width
        viewRect.bottom = view.height

        // intersect clips drawRect to the view in place and returns false when they do not
        // overlap, in which case no skeleton is added.
        if (drawRect.intersect(viewRect)) {
            val drawableState = DrawableColorUtils.colorsOf(view.drawable, drawableRect)
            // A drawable whose sampled colours are not clearly visible adds no skeleton.
            if (!drawableState.isClearlyVisible) return

            // A copy of drawRect is stored, because the drawRect field is overwritten on the next
            // call.
            result.add(
                Skeleton(
                    Skeleton.Type.GENERAL,
                    drawableState,
                    0,
                    Rect(drawRect),
                    null,
                    null,
                    false
                )
            )
        }
    }

    /* MATRIX */

    private fun Rect.setDrawRect(view: ImageView): Rect {
        // With an identity matrix, the drawable is placed at its own size at the padding origin.
        // Otherwise its bounds are mapped through the matrix, written into this Rect with
        // mapToRect and shifted by the padding.
        val drawable = view.drawable
        val matrix: Matrix = view.imageMatrix

        return if (matrix.isIdentity) {
            val px: Int = view.paddingLeft
            val py: Int = view.paddingTop
            set(px, py, drawable.contentWidth + px, drawable.contentHeight + py)
            this
        } else {
            val tempSrc = RectF(0f, 0f, drawable.contentWidth.toFloat(), drawable.contentHeight.toFloat())
            // mapRect replaces tempSrc with the bounding box of the transformed rectangle, so a
            // rotated drawable yields its axis-aligned extent.
            matrix.mapRect(tempSrc)
            mapToRect(this, tempSrc)
            // The image matrix is applied inside the padding, so the padding offset is added after
            // mapping.
            offset(view.paddingLeft, view.paddingTop)
            this
        }
    }

    /* Drawable intrinsic width, or the bounds width when it has none */
    private val Drawable.contentWidth: Int
        get() = if (intrinsicWidth == -1) bounds.width() else intrinsicWidth

    /* Drawable intrinsic height, or the bounds height when it has none */
    private val Drawable.contentHeight: Int
        get() = if (intrinsicHeight == -1) bounds.height() else intrinsicHeight
}
