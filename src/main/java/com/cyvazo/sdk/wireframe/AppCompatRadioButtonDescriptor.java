/*
 * Connects RadioButtonMapper to AppCompatRadioButton. The constructor converts the class name to a
 * KClass once, and getIntendedClass returns that stored reference.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatRadioButtonDescriptor extends RadioButtonMapper {
    public final KClass<?> intendedClass;

    public AppCompatRadioButtonDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatRadioButton");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
