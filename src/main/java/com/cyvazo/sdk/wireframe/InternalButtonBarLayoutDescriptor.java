/*
 * Describes the internal ButtonBarLayout with the AbstractTableDescriptor logic. The KClass is
 * resolved from the qualified name on construction and returned unchanged by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.widget.ButtonBarLayout'.
 */
public final class InternalButtonBarLayoutDescriptor extends AbstractTableDescriptor {

    public final KClass<?> intendedClass;

    public InternalButtonBarLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.widget.ButtonBarLayout");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
