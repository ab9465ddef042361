/*
 * Treats Material's Chip as a compat check box, and getIntendedClass returns the Chip class
 * resolved by name for each instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ChipDescriptor extends AppCompatCheckBoxDescriptor {
    public final KClass<?> chipClass = StringExtKt.toKClass("com.google.android.material.chip.Chip");

    @Override
    public final KClass<?> getIntendedClass() {
        return chipClass;
    }
}
