/*
 * Treats Material's MaterialCheckBox as a compat check box, and getIntendedClass returns the class
 * resolved from its name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class MaterialCheckBoxDescriptor extends AppCompatCheckBoxDescriptor {
    public final KClass<?> checkBoxClass = StringExtKt.toKClass("com.google.android.material.checkbox.MaterialCheckBox");

    @Override
    public final KClass<?> getIntendedClass() {
        return checkBoxClass;
    }
}
