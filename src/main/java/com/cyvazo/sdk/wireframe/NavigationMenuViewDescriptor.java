/*
 * Treats Material's internal NavigationMenuView as a recycler view, and getIntendedClass returns
 * the class looked up from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class NavigationMenuViewDescriptor extends RecyclerViewDescriptor {
    public final KClass<?> navMenuViewClass = StringExtKt.toKClass("com.google.android.material.internal.NavigationMenuView");

    @Override
    public final KClass<?> getIntendedClass() {
        return navMenuViewClass;
    }
}
