/*
 * Applies the toggle button descriptor to appcompat's AppCompatToggleButton, and getIntendedClass
 * returns that class, resolved from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class AppCompatToggleButtonDescriptor extends ToggleButtonDescriptor {
    public final KClass<?> toggleButtonClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatToggleButton");

    @Override
    public final KClass<?> getIntendedClass() {
        return toggleButtonClass;
    }
}
