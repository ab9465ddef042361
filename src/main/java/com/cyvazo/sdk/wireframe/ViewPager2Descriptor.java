/*
 * Describes androidx ViewPager2 as a generic view group, overriding getIntendedClass to return the
 * class resolved from its name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class ViewPager2Descriptor extends ViewGroupDescriptor {

    public final KClass<?> viewPagerClass = StringExtKt.toKClass("androidx.viewpager2.widget.ViewPager2");

    @Override
    public final KClass<?> getIntendedClass() {
        return viewPagerClass;
    }
}
