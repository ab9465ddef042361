/*
 * Describes Compose material's RippleContainer as a generic view group and overrides only
 * getIntendedClass, which returns the class resolved by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class RippleContainerDescriptor extends ViewGroupDescriptor {
    public final KClass<?> rippleContainerClass = StringExtKt.toKClass("androidx.compose.material.ripple.RippleContainer");

    @Override
    public final KClass<?> getIntendedClass() {
        return rippleContainerClass;
    }
}
