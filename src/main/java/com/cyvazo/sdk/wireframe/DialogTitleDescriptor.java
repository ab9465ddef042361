/*
 * Treats the AppCompat DialogTitle like an AppCompatTextViewDescriptor. The KClass is produced
 * once from its name, and this getIntendedClass override replaces whatever class the parent
 * reports.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'androidx.appcompat.widget.DialogTitle'.
 */
public final class DialogTitleDescriptor extends AppCompatTextViewDescriptor {

    public final KClass<?> intendedClass;

    public DialogTitleDescriptor() {
        this.intendedClass = StringExtKt.toKClass("androidx.appcompat.widget.DialogTitle");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
