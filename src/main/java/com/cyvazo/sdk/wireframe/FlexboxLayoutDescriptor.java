/*
 * Describes FlexboxLayout as a generic view group; getIntendedClass returns the FlexboxLayout
 * class resolved from its name when the instance is created.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class FlexboxLayoutDescriptor extends ViewGroupDescriptor {
    public final KClass<?> flexboxClass = StringExtKt.toKClass("com.google.android.flexbox.FlexboxLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return flexboxClass;
    }
}
