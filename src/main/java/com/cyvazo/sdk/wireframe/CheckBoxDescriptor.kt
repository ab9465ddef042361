/*
 * Targets CheckBox views, reusing CompoundButtonMapper's handling otherwise unchanged.
 */
package com.cyvazo.sdk.wireframe

import android.widget.CheckBox
import kotlin.reflect.KClass

internal open class CheckBoxDescriptor : CompoundButtonMapper() {

    override val intendedClass: KClass<*> = CheckBox::class
}
