/*
 * Describes appcompat's ActionBarContextView as a plain view group; the class is resolved by name
 * at construction and returned unchanged by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class ActionBarContextViewDescriptor extends ViewGroupDescriptor {
    public final KClass<?> contextViewClass = StringExtKt.toKClass("androidx.appcompat.widget.ActionBarContextView");

    @Override
    public final KClass<?> getIntendedClass() {
        return contextViewClass;
    }
}
