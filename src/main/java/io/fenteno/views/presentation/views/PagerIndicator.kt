/*
 * Draws a centred row of dots for a carousel, one per page, and paints the dot at currentItem in
 * selectedColor. The carousel can set the page directly. When recyclerView and snapHelper are both
 * set, a scroll listener instead moves the current page to the snapped item each time scrolling
 * stops.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import io.fenteno.views.px

/**
 * The page dots of a carousel: one dot per page, the current one in selectedColor. The current
 * page is set by the carousel or, once attached, follows the pager's snapped item.
 */
class PagerIndicator(context: Context) : View(context) {
    /**
     * Replacing the pager moves the scroll listener from the old pager to the new one, so only one
     * pager drives the dots.
     */
    var recyclerView: RecyclerView? = null
        set(value) {
            field?.removeOnScrollListener(scrollListener)
            field = value
            value?.addOnScrollListener(scrollListener)
        }
    var pageCount: Int = 0
        set(value) {
            field = value
            // The measured width depends on the count, so the view is measured again.
            requestLayout()
        }
    var snapHelper: SnapHelper? = null
    var selectedColor: Int = Color.WHITE
    var unselectedColor: Int = Color.LTGRAY

    private var currentItem = 0
    private val dotSize = 8.px()
    private val dotSpacing = 8.px()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            val layoutManager = recyclerView.layoutManager ?: return
            // Without a snapHelper or a snapped view, the listener does nothing.
            val snapped = snapHelper?.findSnapView(layoutManager) ?: return
            val position = layoutManager.getPosition(snapped)
            // The modulo folds any adapter position into 0 until pageCount; with 3 pages, position
            // 7 selects dot 1. The pageCount check keeps the modulo from dividing by zero.
            if (position != RecyclerView.NO_POSITION && pageCount > 0) setCurrentItem(position % pageCount)
        }
    }

    fun getCurrentItem(): Int = currentItem

    fun setCurrentItem(item: Int) {
        currentItem = item
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 4 pages and 8 px dots and spacing (at density 1), the width is 4*8 + 3*8 = 56. Zero
        // pages give 0 because the spacing count is kept at least 0.
        val width = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * dotSpacing
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(dotSize, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * dotSpacing
        // Centres the row in the view. x starts one radius in from the row's left edge, since
        // drawCircle takes the centre.
        var x = (width - total) / 2f + dotSize / 2f
        val y = height / 2f
        for (index in 0 until pageCount) {
            paint.color = if (index == currentItem) selectedColor else unselectedColor
            canvas.drawCircle(x, y, dotSize / 2f, paint)
            x += dotSize + dotSpacing
        }
    }
}
