/*
 * Binds the AutoCompleteTextViewMapper behaviour to the androidx AppCompatAutoCompleteTextView.
 * The constructor turns the class name into a KClass once, and getIntendedClass hands back that
 * stored instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatAutoCompleteTextViewDescriptor extends AutoCompleteTextViewMapper {
    public final KClass<?> intendedClass8;

    public AppCompatAutoCompleteTextViewDescriptor() {
        this.intendedClass8 = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatAutoCompleteTextView");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass8;
    }
}
