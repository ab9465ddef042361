/*
 * Handles appcompat's ActionMenuItemView as a text view by inheriting AppCompatTextViewDescriptor,
 * and getIntendedClass returns this class, resolved by name.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ActionMenuItemViewDescriptor extends AppCompatTextViewDescriptor {
    public final KClass<?> menuItemClass = StringExtKt.toKClass("androidx.appcompat.view.menu.ActionMenuItemView");

    @Override
    public final KClass<?> getIntendedClass() {
        return menuItemClass;
    }
}
