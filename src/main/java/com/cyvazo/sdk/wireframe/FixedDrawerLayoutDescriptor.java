/*
 * Uses the drawer layout descriptor for androidx FixedDrawerLayout, and getIntendedClass returns
 * the class resolved by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class FixedDrawerLayoutDescriptor extends DrawerLayoutDescriptor {
    public final KClass<?> drawerLayoutClass = StringExtKt.toKClass("androidx.drawerlayout.widget.FixedDrawerLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return drawerLayoutClass;
    }
}
