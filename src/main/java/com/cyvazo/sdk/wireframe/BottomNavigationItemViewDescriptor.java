/*
 * Handles Material's BottomNavigationItemView with frame layout behaviour, overriding
 * getIntendedClass to return that class, resolved by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class BottomNavigationItemViewDescriptor extends FrameLayoutDescriptor {
    public final KClass<?> bottomNavClass = StringExtKt.toKClass("com.google.android.material.bottomnavigation.BottomNavigationItemView");

    @Override
    public final KClass<?> getIntendedClass() {
        return bottomNavClass;
    }
}
