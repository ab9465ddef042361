/*
 * Describes TimePicker widgets through the frame layout descriptor's behaviour, changing only the
 * reported wireframe type to TIME_PICKER.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import android.widget.TimePicker
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

internal class TimePickerDescriptor : FrameLayoutDescriptor() {

    override val intendedClass: KClass<*> = TimePicker::class

    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type {
        return Wireframe.Frame.Scene.Window.View.Type.TIME_PICKER
    }
}
