/*
 * Describes Compose's ComposeView host as a generic view group and overrides only
 * getIntendedClass, which returns the class resolved from its name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class ComposeViewDescriptor extends ViewGroupDescriptor {
    public final KClass<?> composeViewClass = StringExtKt.toKClass("androidx.compose.ui.platform.ComposeView");

    @Override
    public final KClass<?> getIntendedClass() {
        return composeViewClass;
    }
}
