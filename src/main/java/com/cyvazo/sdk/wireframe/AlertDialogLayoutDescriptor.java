/*
 * Gives appcompat's AlertDialogLayout the compat linear layout handling, and getIntendedClass
 * returns the class resolved by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class AlertDialogLayoutDescriptor extends LinearLayoutCompatDescriptor {
    public final KClass<?> alertDialogClass = StringExtKt.toKClass("androidx.appcompat.widget.AlertDialogLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return alertDialogClass;
    }
}
