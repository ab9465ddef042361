/*
 * Handles appcompat AlertController's nested RecycleListView with list view behaviour, and
 * getIntendedClass returns that class, resolved by name.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class RecycleListViewDescriptor extends ListViewDescriptor {
    public final KClass<?> recycleListClass = StringExtKt.toKClass("androidx.appcompat.app.AlertController$RecycleListView");

    @Override
    public final KClass<?> getIntendedClass() {
        return recycleListClass;
    }
}
