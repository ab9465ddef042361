/*
 * Stores and reads a per-view flag, under a resource-id tag, marking that a visibility animation
 * is running.
 */
package com.cyvazo.sdk.wireframe

import android.view.View

internal object VisibilityAnimationTags {

    fun setVisibilityAnimating(view: View, isAnimating: Boolean) {
        view.setTag(R.id.sl_tag_running_visibility_animation, isAnimating)
    }

    fun isVisibilityAnimating(view: View): Boolean {
        // A missing or non-Boolean tag reads as false.
        return view.getTag(R.id.sl_tag_running_visibility_animation) as? Boolean ?: false
    }
}
