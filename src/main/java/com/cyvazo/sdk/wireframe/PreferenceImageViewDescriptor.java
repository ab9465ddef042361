/*
 * Describes androidx.preference's PreferenceImageView as a compat image view, overriding
 * getIntendedClass to return the class looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class PreferenceImageViewDescriptor extends AppCompatImageViewDescriptor {
    public final KClass<?> imageViewClass = StringExtKt.toKClass("androidx.preference.internal.PreferenceImageView");

    @Override
    public final KClass<?> getIntendedClass() {
        return imageViewClass;
    }
}
