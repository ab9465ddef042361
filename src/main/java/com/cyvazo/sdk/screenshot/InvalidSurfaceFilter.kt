/*
 * Predicate that selects surface views failing their isValid check, the inverse of
 * ValidSurfaceFilter.
 */
package com.cyvazo.sdk.screenshot

import android.view.SurfaceView

internal object InvalidSurfaceFilter : (SurfaceView) -> Boolean {
    override fun invoke(surfaceView: SurfaceView): Boolean =
        surfaceView.isValid().not()
}
