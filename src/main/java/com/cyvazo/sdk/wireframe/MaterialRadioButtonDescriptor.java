/*
 * Applies the compat radio button descriptor to MaterialRadioButton, and getIntendedClass returns
 * the class looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class MaterialRadioButtonDescriptor extends AppCompatRadioButtonDescriptor {
    public final KClass<?> radioButtonClass = StringExtKt.toKClass("com.google.android.material.radiobutton.MaterialRadioButton");

    @Override
    public final KClass<?> getIntendedClass() {
        return radioButtonClass;
    }
}
