/*
 * Describes TextInputEditText through AppCompatEditTextDescriptor. The parent constructor still
 * fills intendedClass5, but this final override of getIntendedClass returns intendedClass6, the
 * class built here.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.textfield.TextInputEditText'.
 */
public final class TextInputEditTextDescriptor extends AppCompatEditTextDescriptor {

    public final KClass<?> intendedClass6;

    public TextInputEditTextDescriptor() {
        this.intendedClass6 = StringExtKt.toKClass("com.google.android.material.textfield.TextInputEditText");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass6;
    }
}
