/*
 * Handles Material's ChipGroup with the flow layout descriptor it extends, and getIntendedClass
 * returns that class, resolved by name.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ChipGroupDescriptor extends FlowLayoutDescriptor {
    public final KClass<?> chipGroupClass = StringExtKt.toKClass("com.google.android.material.chip.ChipGroup");

    @Override
    public final KClass<?> getIntendedClass() {
        return chipGroupClass;
    }
}
