/*
 * Targets the material CheckableImageButton. Because it extends AppCompatImageButtonDescriptor,
 * the parent constructor still builds its own KClass first, but this override of getIntendedClass
 * returns only intendedClass11.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.internal.CheckableImageButton'.
 */
public final class CheckableImageButtonDescriptor extends AppCompatImageButtonDescriptor {

    public final KClass<?> intendedClass11;

    public CheckableImageButtonDescriptor() {
        this.intendedClass11 = StringExtKt.toKClass("com.google.android.material.internal.CheckableImageButton");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass11;
    }
}
