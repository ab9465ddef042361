/*
 * Handles the framework android.widget.ActionMenuView through the table descriptor base, and
 * getIntendedClass returns that class, looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class AndroidActionMenuViewDescriptor extends AbstractTableDescriptor {
    public final KClass<?> actionMenuViewClass = StringExtKt.toKClass("android.widget.ActionMenuView");

    @Override
    public final KClass<?> getIntendedClass() {
        return actionMenuViewClass;
    }
}
