/*
 * Treats ViewPager2's nested RecyclerViewImpl as a recycler view, and getIntendedClass returns the
 * class looked up from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class RecyclerViewImplDescriptor extends RecyclerViewDescriptor {
    public final KClass<?> recyclerViewClass = StringExtKt.toKClass("androidx.viewpager2.widget.ViewPager2$RecyclerViewImpl");

    @Override
    public final KClass<?> getIntendedClass() {
        return recyclerViewClass;
    }
}
