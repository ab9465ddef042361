/*
 * Applies SwitchCompatMapper's handling to Material's SwitchMaterial, and getIntendedClass returns
 * that class, looked up by name at construction.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class SwitchMaterialDescriptor extends SwitchCompatMapper {
    public final KClass<?> switchClass = StringExtKt.toKClass("com.google.android.material.switchmaterial.SwitchMaterial");

    @Override
    public final KClass<?> getIntendedClass() {
        return switchClass;
    }
}
