/*
 * Reads and writes the content view's screenshot visibility flag from an activity, throwing
 * IllegalStateException when no content view has been set yet.
 */
package com.cyvazo.sdk.screenshot.extension

import android.app.Activity
import com.cyvazo.sdk.common.utils.extensions.contentView

internal inline var Activity.isInvisibleForScreenshot: Boolean
    get() = checkNotNull(contentView) { "Must be called after setContentView()" }.isInvisibleForScreenshot
    set(value) {
        checkNotNull(contentView) { "Must be called after setContentView()" }
            .isInvisibleForScreenshot = value
    }
