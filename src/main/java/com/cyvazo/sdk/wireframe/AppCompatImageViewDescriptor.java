/*
 * Maps ImageViewDescriptor onto AppCompatImageView with a KClass computed at construction.
 * ShapeableImageViewDescriptor subclasses it and returns its own class from getIntendedClass
 * instead.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatImageViewDescriptor extends ImageViewDescriptor {
    public final KClass<?> intendedClass;

    public AppCompatImageViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatImageView");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
