package com.cyvazo.sdk.common.utils

import android.graphics.Rect

/**
 * An area made of rectangles: addArea adds a rectangle, clipOut removes one from what is there.
 */
internal class Region {

    private val rects = ArrayList<Rect>()

    val result: List<Rect>
        get() = rects.map { Rect(it) }

    fun reset() {
        rects.clear()
    }

    fun addArea(rect: Rect) {
        if (!rect.isEmpty) rects += Rect(rect)
    }

    fun clipOut(cut: Rect) {
        val kept = ArrayList<Rect>()
        for (r in rects) {
            if (!Rect.intersects(r, cut)) {
                kept += r
                continue
            }
            // The parts of r above, below, left and right of cut.
            if (cut.top > r.top) kept += Rect(r.left, r.top, r.right, cut.top)
            if (cut.bottom < r.bottom) kept += Rect(r.left, cut.bottom, r.right, r.bottom)
            val top = maxOf(r.top, cut.top)
            val bottom = minOf(r.bottom, cut.bottom)
            if (cut.left > r.left) kept += Rect(r.left, top, cut.left, bottom)
            if (cut.right < r.right) kept += Rect(cut.right, top, r.right, bottom)
        }
        rects.clear()
        rects += kept.filter { !it.isEmpty }
    }
}
