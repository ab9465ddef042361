/*
 * Applies the CompoundButtonMapper logic to views whose class is RadioButton.
 */
package com.cyvazo.sdk.wireframe

import android.widget.RadioButton
import kotlin.reflect.KClass

internal open class RadioButtonMapper : CompoundButtonMapper() {

    override val intendedClass: KClass<*> = RadioButton::class
}
