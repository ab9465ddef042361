package com.cyvazo.sdk.screenshot.extension

import android.view.View
import com.cyvazo.sdk.wireframe.R

/**
 * A view marked so is painted over in screenshots.
 */
internal var View.isInvisibleForScreenshot: Boolean
    get() = getTag(R.id.sl_tag_invisible_screenshot) == true
    set(value) {
        setTag(R.id.sl_tag_invisible_screenshot, value)
    }
