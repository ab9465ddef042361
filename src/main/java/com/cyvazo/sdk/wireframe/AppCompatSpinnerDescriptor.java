/*
 * Reuses the spinner descriptor for appcompat's AppCompatSpinner, and getIntendedClass returns the
 * class looked up by name when the instance is created.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class AppCompatSpinnerDescriptor extends SpinnerDescriptor {

    public final KClass<?> spinnerClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatSpinner");

    @Override
    public final KClass<?> getIntendedClass() {
        return spinnerClass;
    }
}
