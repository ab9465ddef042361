/*
 * Alpha helpers for packed ARGB color ints, each keeping the low 24 RGB bits and rewriting the top
 * alpha byte.
 */
package com.cyvazo.sdk.wireframe.extension

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.IntRange

/**
 * Scales the color's existing alpha by alpha/255 instead of replacing it, so 255 leaves it
 * unchanged.
 */
@ColorInt
fun Int.mulAlpha(@IntRange(from = 0, to = 255) alpha: Int) =
    withAlpha(alpha / 255f * Color.alpha(this) / 255f)

@ColorInt
internal fun Int.withAlpha(@FloatRange(from = 0.0, to = 1.0) alpha: Float) =
    (this and 0x00FFFFFF) or ((alpha * 255).toInt() shl 24)

@ColorInt
internal fun Int.withAlpha(@IntRange(from = 0, to = 255) alpha: Int) =
    (this and 0x00FFFFFF) or (alpha shl 24)

internal val Int.isTransparent: Boolean
    get() = Color.alpha(this) == 0
