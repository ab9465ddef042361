/*
 * Maps appcompat's ActionMenuView onto the compat linear layout descriptor; getIntendedClass
 * returns the class looked up from its name once per instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ActionMenuViewDescriptor extends LinearLayoutCompatDescriptor {
    public final KClass<?> menuViewClass = StringExtKt.toKClass("androidx.appcompat.widget.ActionMenuView");

    @Override
    public final KClass<?> getIntendedClass() {
        return menuViewClass;
    }
}
