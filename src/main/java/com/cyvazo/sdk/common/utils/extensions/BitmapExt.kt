/*
 * Copies a bitmap in its own config, else ARGB_8888, returning null on out-of-memory; pixels can
 * be read as bitmap[x, y].
 */
package com.cyvazo.sdk.common.utils.extensions

import android.graphics.Bitmap

internal inline fun Bitmap.copyOrNull(
    config: Bitmap.Config = getConfig() ?: Bitmap.Config.ARGB_8888,
    isMutable: Boolean = true
): Bitmap? = try {
    copy(config, isMutable)
} catch (outOfMemoryError: OutOfMemoryError) {
    null
}

internal operator fun Bitmap.get(x: Int, y: Int): Int = getPixel(x, y)
