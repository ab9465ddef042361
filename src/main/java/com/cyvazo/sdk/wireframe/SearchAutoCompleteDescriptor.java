/*
 * Targets SearchView$SearchAutoComplete, a nested class named with $. Because it extends
 * AppCompatAutoCompleteTextViewDescriptor, the parent's constructor also fills intendedClass8, yet
 * this getIntendedClass returns intendedClass9.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.SearchView$SearchAutoComplete'.
 */
public final class SearchAutoCompleteDescriptor extends AppCompatAutoCompleteTextViewDescriptor {

    public final KClass<?> intendedClass9;

    public SearchAutoCompleteDescriptor() {
        this.intendedClass9 = StringExtKt.toKClass("androidx.appcompat.widget.SearchView$SearchAutoComplete");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass9;
    }
}
