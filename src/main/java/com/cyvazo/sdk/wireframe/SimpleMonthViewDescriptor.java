/*
 * Describes SimpleMonthView with ViewDescriptor. The KClass is derived from the qualified class
 * name in the constructor, kept in a final field, and returned by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.SimpleMonthView'.
 */
public final class SimpleMonthViewDescriptor extends ViewDescriptor {

    public final KClass<?> intendedClass;

    public SimpleMonthViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.SimpleMonthView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
