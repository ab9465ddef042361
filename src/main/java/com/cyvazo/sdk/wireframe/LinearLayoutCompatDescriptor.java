/*
 * Applies ViewGroupDescriptor to LinearLayoutCompat using a KClass built from its name at
 * construction. SearchViewDescriptor extends this class and overrides getIntendedClass with its
 * own class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor;
import kotlin.reflect.KClass;

public class LinearLayoutCompatDescriptor extends ViewGroupDescriptor {
    public final KClass<?> intendedClass;

    public LinearLayoutCompatDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.LinearLayoutCompat");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
