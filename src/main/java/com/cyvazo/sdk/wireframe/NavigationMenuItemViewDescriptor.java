/*
 * Targets Material's NavigationMenuItemView class, which the constructor looks up by name and
 * getIntendedClass returns, while layout handling is inherited from the compat linear layout
 * descriptor.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class NavigationMenuItemViewDescriptor extends LinearLayoutCompatDescriptor {
    public final KClass<?> navMenuItemClass;

    public NavigationMenuItemViewDescriptor() {
        // The result of this lookup is not kept.
        StringExtKt.toKClass("com.google.android.material.internal.ForegroundLinearLayout");
        navMenuItemClass = StringExtKt.toKClass("com.google.android.material.internal.NavigationMenuItemView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return navMenuItemClass;
    }
}
