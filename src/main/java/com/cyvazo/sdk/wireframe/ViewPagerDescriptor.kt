/*
 * Describes the internal ViewPager class, looked up by name, reporting the view's current scrollX
 * and scrollY as its scroll offset.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Point
import android.view.View
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor

internal open class ViewPagerDescriptor : ViewGroupDescriptor() {
    override val intendedClass = "com.android.internal.widget.ViewPager".toKClass()

    final override fun getScrollOffset(view: View) = Point(view.scrollX, view.scrollY)
}
