/*
 * Describes the swipe-refresh library's CircleImageView as an image view, and getIntendedClass
 * returns the class looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class CircleImageViewDescriptor extends ImageViewDescriptor {
    public final KClass<?> circleImageClass = StringExtKt.toKClass("androidx.swiperefreshlayout.widget.CircleImageView");

    @Override
    public final KClass<?> getIntendedClass() {
        return circleImageClass;
    }
}
