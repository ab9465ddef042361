/*
 * Describes AndroidViewHolder views, looked up by class name, as view groups whose extraction mode
 * is TRAVERSE for every view.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor

internal open class ComposeViewHolderDescriptor : ViewGroupDescriptor() {
    override val intendedClass = "androidx.compose.ui.viewinterop.AndroidViewHolder".toKClass()

    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode = ViewDescriptor.ExtractionMode.TRAVERSE
}
