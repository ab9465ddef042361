/*
 * Handles the internal policy DecorView as a ViewGroupDescriptor. A KClass built from the
 * qualified name in the constructor is kept in a final field and returned by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.policy.DecorView'.
 */
public final class DecorViewDescriptor extends ViewGroupDescriptor {

    public final KClass<?> intendedClass;

    public DecorViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.policy.DecorView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
