/*
 * Open view group descriptor for Material's internal FlowLayout, resolved by name;
 * ChipGroupDescriptor extends it and overrides getIntendedClass with its own class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public class FlowLayoutDescriptor extends ViewGroupDescriptor {

    public final KClass<?> flowLayoutClass = StringExtKt.toKClass("com.google.android.material.internal.FlowLayout");

    @Override
    public KClass<?> getIntendedClass() {
        return flowLayoutClass;
    }
}
