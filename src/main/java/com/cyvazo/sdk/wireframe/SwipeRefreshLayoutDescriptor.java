/*
 * Describes androidx SwipeRefreshLayout as a generic view group; getIntendedClass returns the
 * SwipeRefreshLayout class resolved from its name when the instance is created.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;

import kotlin.reflect.KClass;

public final class SwipeRefreshLayoutDescriptor extends ViewGroupDescriptor {

    public final KClass<?> swipeRefreshClass = StringExtKt.toKClass("androidx.swiperefreshlayout.widget.SwipeRefreshLayout");

    @Override
    public final KClass<?> getIntendedClass() {
        return swipeRefreshClass;
    }
}
