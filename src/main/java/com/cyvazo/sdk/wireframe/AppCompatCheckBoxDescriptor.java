/*
 * Reuses CheckBoxDescriptor for AppCompatCheckBox. The constructor resolves the class name into a
 * KClass and stores it in a final field, which getIntendedClass returns.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatCheckBoxDescriptor extends CheckBoxDescriptor {
    public final KClass<?> intendedClass2;

    public AppCompatCheckBoxDescriptor() {
        this.intendedClass2 = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatCheckBox");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass2;
    }
}
