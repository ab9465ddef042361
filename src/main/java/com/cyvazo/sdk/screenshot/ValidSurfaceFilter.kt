/*
 * Predicate that keeps surface views passing their isValid check.
 */
package com.cyvazo.sdk.screenshot

import android.view.SurfaceView

internal object ValidSurfaceFilter : Function1<SurfaceView, Boolean> {
    override fun invoke(surfaceView: SurfaceView): Boolean = surfaceView.isValid()
}
