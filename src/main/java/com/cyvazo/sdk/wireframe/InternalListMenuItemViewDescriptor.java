/*
 * Handles the internal menu ListMenuItemView as an AbstractTableDescriptor. Its KClass is created
 * from the class name once in the constructor and given back by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.view.menu.ListMenuItemView'.
 */
public final class InternalListMenuItemViewDescriptor extends AbstractTableDescriptor {

    public final KClass<?> intendedClass;

    public InternalListMenuItemViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.view.menu.ListMenuItemView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
