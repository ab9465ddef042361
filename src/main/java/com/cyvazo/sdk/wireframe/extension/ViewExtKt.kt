/*
 * Internal View helpers for building wireframes: they cover scrollability, API-gated depth and
 * foreground access, layout direction codes, a cached drawn check and a public invisibility flag.
 * Both flags are stored as view tags, so they stay with the View instance.
 */
package com.cyvazo.sdk.wireframe.extension

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import com.cyvazo.sdk.common.utils.extensions.get
import com.cyvazo.sdk.wireframe.R as SdkR

internal val View.isScrollable: Boolean
    get() {
        return canScrollVertically(1)
                || canScrollVertically(-1)
                || canScrollHorizontally(1)
                || canScrollHorizontally(-1)
    }

@get:RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal val View.z: Float
    inline get() = getZ()

@get:RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal val View.elevation: Float
    inline get() = getElevation()

@get:RequiresApi(Build.VERSION_CODES.M)
internal val View.foregroundDrawable: Drawable?
    inline get() = foreground ?: (this as? FrameLayout)?.foreground

internal val View.layoutDirectionCode: Int
    get() =
        // Android layout direction has different values to Wireframe layout direction codes
        when (layoutDirection) {
            // Any value other than RTL is reported as 1.
            View.LAYOUT_DIRECTION_RTL -> 2
            else -> 1
        }

/**
 * Shared by the whole process, so once the private flags can't be read, every later isDrawn call
 * on any view returns true.
 */
private var drawnCheckFailed = false

internal fun View.isDrawn(): Boolean {
    if (drawnCheckFailed) return true
    // A view once seen as drawn is cached in a tag, so the reflective read runs only until the
    // first positive result.
    if (getTag(SdkR.id.sl_tag_is_drawn) == true) return true

    val mPrivateFlags =
        runCatching { get<Int>("mPrivateFlags") }.getOrNull() ?: run {
            drawnCheckFailed = true
            return true
        }

    // PFLAG_DRAWN must be set
    val isDrawn = (mPrivateFlags and 0x20) != 0

    if (isDrawn) {
        setTag(SdkR.id.sl_tag_is_drawn, isDrawn)
    }

    return isDrawn
}

var View.isInvisibleForWireframe: Boolean
    get() = getTag(SdkR.id.sl_tag_invisible_wireframe) == true
    set(value) {
        setTag(SdkR.id.sl_tag_invisible_wireframe, value)
    }
