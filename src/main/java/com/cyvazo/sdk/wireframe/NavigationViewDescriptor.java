/*
 * Describes the material NavigationView. It inherits from ScrimInsetsFrameLayoutDescriptor, whose
 * constructor also runs and stores its own KClass, but getIntendedClass here returns only
 * intendedClass4.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'com.google.android.material.navigation.NavigationView'.
 */
public final class NavigationViewDescriptor extends ScrimInsetsFrameLayoutDescriptor {

    public final KClass<?> intendedClass4;

    public NavigationViewDescriptor() {
        this.intendedClass4 = StringExtKt.toKClass("com.google.android.material.navigation.NavigationView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass4;
    }
}
