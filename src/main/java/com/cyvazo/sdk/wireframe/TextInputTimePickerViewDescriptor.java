/*
 * Gives TextInputTimePickerView the LinearLayoutGroupDescriptor behaviour. The constructor creates
 * its KClass from the qualified class name, and getIntendedClass returns that stored reference.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.TextInputTimePickerView'.
 */
public final class TextInputTimePickerViewDescriptor extends LinearLayoutGroupDescriptor {

    public final KClass<?> intendedClass;

    public TextInputTimePickerViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.TextInputTimePickerView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
