package com.cyvazo.sdk.screenshot

import android.view.SurfaceView

/** The surface can be copied: it exists and has a size. */
internal fun SurfaceView.isValid(): Boolean = holder.surface.isValid && width > 0 && height > 0
