/*
 * Gives NumericTextView the NumericTextBaseDescriptor behaviour. The constructor turns the
 * qualified name into a KClass, and getIntendedClass returns that value on each call.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.widget.NumericTextView'.
 */
public final class NumericTextViewDescriptor extends NumericTextBaseDescriptor {

    public final KClass<?> intendedClass;

    public NumericTextViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.widget.NumericTextView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
