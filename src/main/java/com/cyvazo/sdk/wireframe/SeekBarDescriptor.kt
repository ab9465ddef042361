/*
 * Binds the base widget descriptor behaviour to SeekBar views; open for subclasses.
 */
package com.cyvazo.sdk.wireframe

import android.widget.SeekBar
import kotlin.reflect.KClass

internal open class SeekBarDescriptor : BaseWidgetDescriptor() {
    override val intendedClass: KClass<*> = SeekBar::class
}
