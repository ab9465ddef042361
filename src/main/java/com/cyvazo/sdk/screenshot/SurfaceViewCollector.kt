/*
 * Adds a view to the constructor's surface views only when it is a SurfaceView with a valid
 * surface and a width and height above zero; every other view is ignored.
 */
package com.cyvazo.sdk.screenshot

import android.view.SurfaceView
import android.view.View
import com.cyvazo.sdk.common.utils.extensions.plusAssign

internal class SurfaceViewCollector(
    private val screenshotConstructor: ScreenshotConstructor
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        if (view is SurfaceView) {
            if (view.holder.surface.isValid && view.width > 0 && view.height > 0) {
                screenshotConstructor.surfaceViews += view
            }
        }
    }
}
