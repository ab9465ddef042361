/*
 * Targets Compose's ViewFactoryHolder, resolving its class from a name string rather than a
 * compile-time reference, and returns TRAVERSE as the extraction mode for every view.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor

internal class ComposeViewHolderDescriptor2 : ComposeViewHolderDescriptor() {
    private val actualViewClass = "androidx.compose.ui.viewinterop.ViewFactoryHolder".toKClass()

    /**
     * This is a getter, so each read returns the class resolved when the descriptor was
     * constructed.
     */
    override val intendedClass get() = actualViewClass

    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
      return ViewDescriptor.ExtractionMode.TRAVERSE
    }
}
