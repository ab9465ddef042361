/*
 * Treats appcompat's ActionBarOverlayLayout with the generic view group descriptor and overrides
 * only getIntendedClass, which returns the class resolved from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class ActionBarOverlayLayoutDescriptor extends ViewGroupDescriptor {
    public final KClass<?> overlayLayoutClass = StringExtKt.toKClass("androidx.appcompat.widget.ActionBarOverlayLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return overlayLayoutClass;
    }
}
