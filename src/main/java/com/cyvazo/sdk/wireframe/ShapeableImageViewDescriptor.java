/*
 * Handles ShapeableImageView via AppCompatImageViewDescriptor. Both constructors run, so two
 * KClass fields get filled, but the override of getIntendedClass reports only the
 * ShapeableImageView one, intendedClass10.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.imageview.ShapeableImageView'.
 */
public final class ShapeableImageViewDescriptor extends AppCompatImageViewDescriptor {

    public final KClass<?> intendedClass10;

    public ShapeableImageViewDescriptor() {
        this.intendedClass10 = StringExtKt.toKClass("com.google.android.material.imageview.ShapeableImageView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass10;
    }
}
