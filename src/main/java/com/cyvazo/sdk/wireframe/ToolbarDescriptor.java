/*
 * Handles the androidx Toolbar as a ViewGroupDescriptor. Its KClass is computed from the qualified
 * name when constructed and returned each time getIntendedClass is called.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.Toolbar'.
 */
public final class ToolbarDescriptor extends ViewGroupDescriptor {

    public final KClass<?> intendedClass;

    public ToolbarDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.Toolbar");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
