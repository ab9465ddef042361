/*
 * Handles appcompat's nested MenuPopupWindow$MenuDropDownListView with the drop-down list
 * descriptor, and getIntendedClass returns that class, resolved by name.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class MenuDropDownListViewDescriptor extends DropDownListViewDescriptor {
    public final KClass<?> listViewClass = StringExtKt.toKClass("androidx.appcompat.widget.MenuPopupWindow$MenuDropDownListView");

    @Override
    public final KClass<?> getIntendedClass() {
        return listViewClass;
    }
}
