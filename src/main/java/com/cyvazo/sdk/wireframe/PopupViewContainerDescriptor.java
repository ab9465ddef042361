/*
 * Applies FrameLayoutDescriptor to PopupWindow$PopupViewContainer, using the $ binary form for the
 * nested class. The resulting KClass is stored at construction and returned by getIntendedClass.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.PopupWindow$PopupViewContainer'.
 */
public final class PopupViewContainerDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> intendedClass;

    public PopupViewContainerDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.PopupWindow$PopupViewContainer");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
