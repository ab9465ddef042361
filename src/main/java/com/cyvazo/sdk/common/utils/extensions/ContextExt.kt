/*
 * Resolves and caches the app's special_effects_controller_view_tag resource id, and fetches the
 * window manager service.
 */
package com.cyvazo.sdk.common.utils.extensions

import android.content.Context
import android.view.WindowManager

/**
 * 0 means not yet looked up; a failed lookup stores null, which is never retried.
 */
private var cachedViewTagId: Int? = 0

internal fun Context.getSpecialEffectsViewTagId(): Int? {
    if (cachedViewTagId == 0) {
        val tagIdName = "$packageName:id/special_effects_controller_view_tag"

        cachedViewTagId = runCatching {
            resources.getValue(tagIdName).resourceId
        }.getOrNull()
    }

    return cachedViewTagId
}

internal val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
