/*
 * Applies the seek bar descriptor to appcompat's AppCompatSeekBar; only getIntendedClass changes,
 * returning the class resolved from its name.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class AppCompatSeekBarDescriptor extends SeekBarDescriptor {
    public final KClass<?> seekBarClass = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatSeekBar");

    @Override
    public final KClass<?> getIntendedClass() {
        return seekBarClass;
    }
}
