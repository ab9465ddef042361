/*
 * Keeps the frame layout descriptor's behaviour but points getIntendedClass at appcompat's
 * ActionBarContainer, which is resolved by name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ActionBarContainerDescriptor extends FrameLayoutDescriptor {
    public final KClass<?> containerClass = StringExtKt.toKClass("androidx.appcompat.widget.ActionBarContainer");

    @Override
    public final KClass<?> getIntendedClass() {
        return containerClass;
    }
}
