/*
 * Maps ScrimInsetsFrameLayout onto FrameLayoutDescriptor with a KClass built at construction.
 * NavigationViewDescriptor subclasses it and overrides getIntendedClass with its own class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class ScrimInsetsFrameLayoutDescriptor extends FrameLayoutDescriptor {
    public final KClass<?> intendedClass;

    public ScrimInsetsFrameLayoutDescriptor() {
        this.intendedClass = StringExtKt.toKClass("com.google.android.material.internal.ScrimInsetsFrameLayout");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
