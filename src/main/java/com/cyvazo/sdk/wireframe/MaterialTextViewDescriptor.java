/*
 * Extends the AppCompat text view descriptor for MaterialTextView; its own textViewClass field
 * hides the parent's field of the same name, and getIntendedClass returns this one.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class MaterialTextViewDescriptor extends AppCompatTextViewDescriptor {
    public final KClass<?> textViewClass = StringExtKt.toKClass("com.google.android.material.textview.MaterialTextView");

    @Override
    public final KClass<?> getIntendedClass() {
        return textViewClass;
    }
}
