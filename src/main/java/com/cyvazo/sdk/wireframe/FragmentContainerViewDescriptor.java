/*
 * Gives androidx FragmentContainerView frame layout handling, and getIntendedClass returns the
 * class resolved from its name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class FragmentContainerViewDescriptor extends FrameLayoutDescriptor {

    public final KClass<?> fragmentContainerClass = StringExtKt.toKClass("androidx.fragment.app.FragmentContainerView");

    @Override
    public final KClass<?> getIntendedClass() {
        return fragmentContainerClass;
    }



}
