/*
 * Matches ImageButtonDescriptor to AppCompatImageButton through a KClass built once from the class
 * name. CheckableImageButtonDescriptor extends this class and substitutes its own class in
 * getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatImageButtonDescriptor extends ImageButtonDescriptor {
    public final KClass<?> intendedClass;

    public AppCompatImageButtonDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatImageButton");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
