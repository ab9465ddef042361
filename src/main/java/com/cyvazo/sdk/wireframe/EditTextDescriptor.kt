/*
 * Targets EditText views, inheriting everything else from NumericTextBaseDescriptor unchanged.
 */
package com.cyvazo.sdk.wireframe

import android.widget.EditText
import kotlin.reflect.KClass

internal open class EditTextDescriptor : NumericTextBaseDescriptor() {

    override val intendedClass: KClass<*> = EditText::class
}
