/*
 * Describes the AppCompat SearchView on top of LinearLayoutCompatDescriptor. The parent still
 * creates its own KClass, while this override of getIntendedClass returns intendedClass7, the
 * class built here.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.SearchView'.
 */
public final class SearchViewDescriptor extends LinearLayoutCompatDescriptor {

    public final KClass<?> intendedClass7;

    public SearchViewDescriptor() {
        this.intendedClass7 = StringExtKt.toKClass("androidx.appcompat.widget.SearchView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass7;
    }
}
