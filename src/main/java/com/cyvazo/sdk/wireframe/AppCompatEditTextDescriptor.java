/*
 * Applies EditTextDescriptor to AppCompatEditText, deriving the KClass from its name at
 * construction. Subclasses such as TextInputEditTextDescriptor override getIntendedClass with
 * their own class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

public class AppCompatEditTextDescriptor extends EditTextDescriptor {
    public final KClass<?> intendedClass5;

    public AppCompatEditTextDescriptor() {
        this.intendedClass5 = StringExtKt.toKClass("androidx.appcompat.widget.AppCompatEditText");
    }

    @Override
    public KClass<?> getIntendedClass() {
        return this.intendedClass5;
    }
}
