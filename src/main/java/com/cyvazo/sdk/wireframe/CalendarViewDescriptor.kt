/*
 * Describes CalendarView instances as view groups whose wireframe type is always DATE_PICKER,
 * whatever the state of the view passed in.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import android.widget.CalendarView
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

internal class CalendarViewDescriptor : ViewGroupDescriptor() {

    override val intendedClass: KClass<*> = CalendarView::class

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type {
        return Wireframe.Frame.Scene.Window.View.Type.DATE_PICKER
    }
}
