/*
 * Covers the framework DayPickerView using the ViewGroupDescriptor handling. The KClass is made
 * from the qualified class name during construction and is what getIntendedClass reports
 * afterwards.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.DayPickerView'.
 */
public final class DayPickerViewDescriptor extends ViewGroupDescriptor {

    public final KClass<?> intendedClass;

    public DayPickerViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.DayPickerView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
