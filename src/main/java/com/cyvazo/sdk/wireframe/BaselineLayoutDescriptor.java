/*
 * Describes Material's internal BaselineLayout as a generic view group, and getIntendedClass
 * returns the class looked up from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class BaselineLayoutDescriptor extends ViewGroupDescriptor {
    public final KClass<?> baselineLayoutClass = StringExtKt.toKClass("com.google.android.material.internal.BaselineLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return baselineLayoutClass;
    }
}
