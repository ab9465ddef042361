/*
 * Reuses AbstractTableDescriptor for the AppCompat ButtonBarLayout. The KClass is built once from
 * the qualified name at construction, and each getIntendedClass call returns it unchanged.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.ButtonBarLayout'.
 */
public final class AppCompatButtonBarLayoutDescriptor extends AbstractTableDescriptor {

    public final KClass<?> intendedClass;

    public AppCompatButtonBarLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.ButtonBarLayout");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
