/*
 * Applies the compat button descriptor to Material's MaterialButton, overriding getIntendedClass
 * to return the class looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class MaterialButtonDescriptor extends AppCompatButtonDescriptor {

    public final KClass<?> buttonClass = StringExtKt.toKClass("com.google.android.material.button.MaterialButton");

    @Override
    public final KClass<?> getIntendedClass() {
        return buttonClass;
    }
}
