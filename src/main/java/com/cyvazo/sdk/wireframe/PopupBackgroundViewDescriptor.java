/*
 * Describes the nested PopupBackgroundView inside PopupWindow, addressed by its $ binary name,
 * with FrameLayoutDescriptor behaviour. getIntendedClass returns the KClass created in the
 * constructor.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.PopupWindow$PopupBackgroundView'.
 */
public final class PopupBackgroundViewDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> intendedClass;

    public PopupBackgroundViewDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.PopupWindow$PopupBackgroundView");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
