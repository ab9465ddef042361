/*
 * Handles Material TabLayout's nested TabView through the table descriptor base, and
 * getIntendedClass returns that class, resolved by name for each instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class TabViewDescriptor extends AbstractTableDescriptor {
    public final KClass<?> tabViewClass = StringExtKt.toKClass("com.google.android.material.tabs.TabLayout$TabView");

    @Override
    public final KClass<?> getIntendedClass() {
        return tabViewClass;
    }
}
