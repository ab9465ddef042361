/*
 * Treats PercentFrameLayout as a FrameLayoutDescriptor. The KClass for the layout class is
 * computed from its qualified name during construction and returned by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.percentlayout.widget.PercentFrameLayout'.
 */
public final class PercentFrameLayoutDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> intendedClass;

    public PercentFrameLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.percentlayout.widget.PercentFrameLayout");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
