/*
 * Tracks views that are animating out through their parent's LayoutTransition.
 * attachTransitionListener installs one listener per transition; that listener tags a view through
 * VisibilityAnimationTags when its disappearing transition starts and clears the tag when it ends,
 * so other code can tell a hidden view is still mid-animation.
 */
package com.cyvazo.sdk.wireframe

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup

internal object TransitionVisibilityHelper {

    /**
     * Marks views that are no longer visible while their disappearing transition is running.
     */
    private class VisibilityTransitionListener : LayoutTransition.TransitionListener {
        override fun startTransition(
            transition: LayoutTransition,
            container: ViewGroup,
            view: View,
            transitionType: Int
        ) {
            // Only views already set to a non-VISIBLE state and leaving through a DISAPPEARING
            // transition are tagged.
            if (view.visibility != View.VISIBLE && transitionType == LayoutTransition.DISAPPEARING) {
                VisibilityAnimationTags.setVisibilityAnimating(view, true)
            }
        }

        override fun endTransition(
            transition: LayoutTransition,
            container: ViewGroup,
            view: View,
            transitionType: Int
        ) {
            // Cleared on every DISAPPEARING end, whatever the view's visibility, so no tag set at
            // start is left behind.
            if (transitionType == LayoutTransition.DISAPPEARING) {
                VisibilityAnimationTags.setVisibilityAnimating(view, false)
            }
        }
    }

    fun attachTransitionListener(view: View) {
        // Views without a ViewGroup parent, or whose parent has no layoutTransition, get no
        // listener.
        val parent = view.parent as? ViewGroup ?: return
        val transition = parent.layoutTransition ?: return
        // Checked by type, so one listener serves all children of a parent and repeated calls add
        // nothing.
        if (transition.transitionListeners?.any { it is VisibilityTransitionListener } == true) return
        transition.addTransitionListener(VisibilityTransitionListener())
    }
}
