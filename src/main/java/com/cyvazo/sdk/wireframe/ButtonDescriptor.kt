/*
 * Describes Button views with the numeric text base behaviour, fixing their wireframe type as
 * BUTTON so subclasses cannot change it.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import android.widget.Button
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

internal open class ButtonDescriptor : NumericTextBaseDescriptor() {
    override val intendedClass: KClass<*> = Button::class

    final override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.BUTTON
}
