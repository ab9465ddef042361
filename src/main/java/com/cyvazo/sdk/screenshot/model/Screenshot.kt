/*
 * Pairs a captured bitmap with its time; the empty companion holds extension factories.
 */
package com.cyvazo.sdk.screenshot.model

import android.graphics.Bitmap

internal data class Screenshot(
    val time: Long,
    val bitmap: Bitmap,
) {

    companion object
}
