/*
 * Treats AppCompatRatingBar with the AbsSeekBarDescriptor rules. The constructor creates the
 * KClass from the qualified name a single time, and getIntendedClass returns it without a further
 * lookup.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.AppCompatRatingBar'.
 */
public final class AppCompatRatingBarDescriptor extends AbsSeekBarDescriptor {

    public final KClass<?> intendedClass;

    public AppCompatRatingBarDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatRatingBar");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
