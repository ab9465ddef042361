/*
 * Handles Material's FloatingActionButton with image button behaviour, overriding getIntendedClass
 * to return that class, looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class FloatingActionButtonDescriptor extends ImageButtonDescriptor {
    public final KClass<?> fabClass = StringExtKt.toKClass("com.google.android.material.floatingactionbutton.FloatingActionButton");

    @Override
    public final KClass<?> getIntendedClass() {
        return fabClass;
    }
}
