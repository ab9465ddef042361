/*
 * Covers the nested Snackbar$SnackbarLayout as a FrameLayoutDescriptor. The $ binary name is
 * turned into a KClass once at construction and handed back by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.snackbar.Snackbar$SnackbarLayout'.
 */
public final class SnackbarLayoutDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> intendedClass;

    public SnackbarLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.google.android.material.snackbar.Snackbar$SnackbarLayout");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
