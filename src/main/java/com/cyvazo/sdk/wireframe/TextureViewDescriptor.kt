/*
 * Describes TextureView instances as SURFACE wireframe views and always selects TRAVERSE
 * extraction mode for them.
 */
package com.cyvazo.sdk.wireframe

import android.view.TextureView
import android.view.View
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

internal class TextureViewDescriptor : ViewDescriptor() {

    override val intendedClass: KClass<*> = TextureView::class

    /**
     * Returned for every TextureView, independent of its state.
     */
    override fun getExtractionMode(view: View): ViewDescriptor.ExtractionMode {
        return ViewDescriptor.ExtractionMode.TRAVERSE
    }

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type {
        return Wireframe.Frame.Scene.Window.View.Type.SURFACE
    }
}
