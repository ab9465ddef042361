/*
 * Describes AppCompatCheckedTextView with the TextViewBaseDescriptor logic. The target KClass is
 * computed once from the qualified name when the descriptor is constructed, and getIntendedClass
 * simply returns it.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.AppCompatCheckedTextView'.
 */
public final class AppCompatCheckedTextViewDescriptor extends TextViewBaseDescriptor {

    public final KClass<?> intendedClass;

    public AppCompatCheckedTextViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatCheckedTextView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
