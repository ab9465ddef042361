package com.cyvazo.sdk.wireframe.descriptor

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.cyvazo.sdk.wireframe.SortedViewBuffer
import com.cyvazo.sdk.wireframe.TransitionVisibilityHelper
import com.cyvazo.sdk.wireframe.WireframeExtractor
import com.cyvazo.sdk.wireframe.isClipToPadding
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

/**
 * A group: its children are described in drawing order (by z, then by index), each limited to the
 * group's area when the group clips its children (less the padding when it clips to padding).
 */
internal open class ViewGroupDescriptor : ViewDescriptor() {

    override val intendedClass: KClass<*>? = ViewGroup::class

    override fun getSubviews(view: View, rect: Rect, clip: Rect): MutableList<Wireframe.Frame.Scene.Window.View>? {
        if (view !is ViewGroup || view.childCount == 0) return null

        val childClip = Rect(clip)
        if (view.clipChildren) {
            val area = Rect(rect)
            if (view.isClipToPadding) {
                area.left += view.paddingLeft
                area.top += view.paddingTop
                area.right -= view.paddingRight
                area.bottom -= view.paddingBottom
            }
            if (!childClip.intersect(area)) return null
        }

        // Children that a layout transition is taking away are still drawn until it ends.
        if (view.layoutTransition != null) TransitionVisibilityHelper.attachTransitionListener(view.getChildAt(0))

        val buffer = SortedViewBuffer<Wireframe.Frame.Scene.Window.View>(view.childCount)
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            WireframeExtractor.describe(child, childClip)?.let { buffer.insert(child.z, it) }
        }
        return if (buffer.hasViews()) buffer.views else null
    }
}
