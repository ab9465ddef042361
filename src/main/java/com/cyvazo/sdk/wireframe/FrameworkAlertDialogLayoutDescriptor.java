/*
 * Maps the framework's internal AlertDialogLayout onto the table descriptor base, and
 * getIntendedClass returns that class, looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class FrameworkAlertDialogLayoutDescriptor extends AbstractTableDescriptor {
    public final KClass<?> alertDialogLayoutClass = StringExtKt.toKClass("com.android.internal.widget.AlertDialogLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return alertDialogLayoutClass;
    }
}
