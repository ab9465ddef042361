/*
 * Applies ViewAnimatorDescriptor to the internal DialogViewAnimator widget. Construction converts
 * the qualified class name to a KClass, and getIntendedClass later returns that same instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.android.internal.widget.DialogViewAnimator'.
 */
public final class DialogViewAnimatorDescriptor extends ViewAnimatorDescriptor {

    public final KClass<?> intendedClass;

    public DialogViewAnimatorDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.android.internal.widget.DialogViewAnimator");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
