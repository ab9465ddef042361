/*
 * Reuses EditTextDescriptor behavior, matching views whose class is AutoCompleteTextView.
 */
package com.cyvazo.sdk.wireframe

import android.widget.AutoCompleteTextView
import kotlin.reflect.KClass

internal open class AutoCompleteTextViewMapper : EditTextDescriptor() {

    override val intendedClass: KClass<*> = AutoCompleteTextView::class
}
