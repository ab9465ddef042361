/*
 * Inflates the ad container layout detached from any parent; container and root are the same
 * frame, so adding an ad to container puts it straight in the root.
 */
package com.fentavio.storyly.monetization.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.fentavio.storyly.monetization.R

/** View binding of res/layout/ad_container.xml, whose root is the container. */
class AdContainerBinding private constructor(
    val root: FrameLayout,
    val container: FrameLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AdContainerBinding {
            // With a null parent the caller must attach root itself; the cast throws if the
            // layout's root is not a FrameLayout.
            val root = inflater.inflate(R.layout.ad_container, null, false) as FrameLayout
            return AdContainerBinding(root, root)
        }
    }
}
