package com.cyvazo.sdk.common.utils

import android.graphics.Color

/**
 * The colours of a skeleton: a grid of width x height ARGB values, column x and row y at
 * values[y * width + x]; one colour is a 1x1 grid.
 */
data class Colors internal constructor(val width: Int, val height: Int, val values: List<Int>) {

    internal constructor(color: Int) : this(1, 1, listOf(color))

    internal fun get(x: Int, y: Int): Int = values[y * width + x]

    /** At least one cell is more than faintly opaque. */
    val isClearlyVisible: Boolean
        get() = values.any { Color.alpha(it) > 25 }
}
