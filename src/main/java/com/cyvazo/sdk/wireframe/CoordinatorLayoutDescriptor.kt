/*
 * Describes CoordinatorLayout, looked up by class name, as a view group that always reports
 * TRAVERSE; the final override stops subclasses from changing that.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor

internal class CoordinatorLayoutDescriptor : ViewGroupDescriptor() {

    override val intendedClass = "androidx.coordinatorlayout.widget.CoordinatorLayout".toKClass()
    final override fun getExtractionMode(view: View) = ViewDescriptor.ExtractionMode.TRAVERSE
}
