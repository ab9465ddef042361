/*
 * Covers the nested PhoneWindow$DecorView class as a FrameLayoutDescriptor, naming it with the $
 * separator Java uses for nested classes. Its KClass is made once at construction and returned by
 * getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.policy.impl.PhoneWindow$DecorView'.
 */
public final class PhoneWindowDecorViewDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> intendedClass;

    public PhoneWindowDecorViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.policy.impl.PhoneWindow$DecorView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
