/*
 * Applies the AbstractTableDescriptor logic to views whose class is RadioGroup.
 */
package com.cyvazo.sdk.wireframe

import android.widget.RadioGroup
import kotlin.reflect.KClass

internal class RadioGroupMapper : AbstractTableDescriptor() {

    override val intendedClass: KClass<*> = RadioGroup::class
}
