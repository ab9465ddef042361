/*
 * Lets ListViewDescriptor serve the androidx DropDownListView. It keeps the KClass derived from
 * the class name at construction and returns it from the overridable getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class DropDownListViewDescriptor extends ListViewDescriptor {
    public final KClass<?> intendedClass3;

    public DropDownListViewDescriptor() {
        this.intendedClass3 = StringExtKt.toKClass("androidx.appcompat.widget.DropDownListView");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass3;
    }
}
