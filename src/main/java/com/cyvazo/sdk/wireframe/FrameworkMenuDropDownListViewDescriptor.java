/*
 * Handles the framework MenuPopupWindow's nested MenuDropDownListView with the drop-down list
 * descriptor; the name string uses $ to reach the nested class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class FrameworkMenuDropDownListViewDescriptor extends DropDownListViewDescriptor {
    public final KClass<?> frameworkListViewClass = StringExtKt.toKClass("android.widget.MenuPopupWindow$MenuDropDownListView");

    @Override
    public final KClass<?> getIntendedClass() {
        return frameworkListViewClass;
    }
}
