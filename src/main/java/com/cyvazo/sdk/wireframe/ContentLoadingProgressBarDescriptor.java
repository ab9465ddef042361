/*
 * Applies the progress bar descriptor base to androidx ContentLoadingProgressBar, and
 * getIntendedClass returns that class, looked up by name when the instance is built.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class ContentLoadingProgressBarDescriptor extends AbstractProgressBarDescriptor {
    public final KClass<?> progressBarClass = StringExtKt.toKClass("androidx.core.widget.ContentLoadingProgressBar");

    @Override
    public final KClass<?> getIntendedClass() {
        return progressBarClass;
    }
}
