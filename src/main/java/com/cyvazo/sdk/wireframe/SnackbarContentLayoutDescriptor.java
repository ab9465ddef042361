/*
 * Treats SnackbarContentLayout with AbstractTableDescriptor handling. When constructed, it
 * converts the qualified class name into a KClass, stores it in a final field, and returns it from
 * getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.snackbar.SnackbarContentLayout'.
 */
public final class SnackbarContentLayoutDescriptor extends AbstractTableDescriptor {

    public final KClass<?> intendedClass;

    public SnackbarContentLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.google.android.material.snackbar.SnackbarContentLayout");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
