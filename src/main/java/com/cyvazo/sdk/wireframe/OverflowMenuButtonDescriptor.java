/*
 * Handles appcompat's nested ActionMenuPresenter$OverflowMenuButton as a compat image view, and
 * getIntendedClass returns that class, resolved by name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class OverflowMenuButtonDescriptor extends AppCompatImageViewDescriptor {
    public final KClass<?> overflowButtonClass = StringExtKt.toKClass("androidx.appcompat.widget.ActionMenuPresenter$OverflowMenuButton");

    @Override
    public final KClass<?> getIntendedClass() {
        return overflowButtonClass;
    }
}
