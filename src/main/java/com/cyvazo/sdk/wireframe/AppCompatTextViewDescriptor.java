/*
 * Open base for text-like appcompat views that targets AppCompatTextView, resolved by name;
 * subclasses override getIntendedClass to return their own class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public class AppCompatTextViewDescriptor extends NumericTextBaseDescriptor {
    public final KClass<?> textViewClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatTextView");

    @Override
    public KClass<?> getIntendedClass() {
        return textViewClass;
    }
}
