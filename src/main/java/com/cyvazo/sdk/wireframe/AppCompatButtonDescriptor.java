/*
 * Points ButtonDescriptor at AppCompatButton. The constructor converts that class name to a
 * KClass, and getIntendedClass returns it.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatButtonDescriptor extends ButtonDescriptor {
    public final KClass<?> intendedClass;

    public AppCompatButtonDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatButton");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
