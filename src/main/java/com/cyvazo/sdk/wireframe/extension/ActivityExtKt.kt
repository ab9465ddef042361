/*
 * Exposes the wireframe invisibility flag on an Activity through its content view, and both
 * accessors throw IllegalStateException before setContentView().
 */
package com.cyvazo.sdk.wireframe.extension

import android.app.Activity
import com.cyvazo.sdk.common.utils.extensions.contentView

var Activity.isInvisibleForWireframe: Boolean
    get() = checkNotNull(contentView?.isInvisibleForWireframe) {
        "Must be called after setContentView()"
    }
    set(value) {
        checkNotNull(contentView) {
            "Must be called after setContentView()"
        }.isInvisibleForWireframe = value
    }
