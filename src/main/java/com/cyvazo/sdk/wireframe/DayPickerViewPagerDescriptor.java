/*
 * Gives DayPickerViewPager the ViewPagerDescriptor treatment. Its KClass comes from the class name
 * at construction time, and getIntendedClass returns that stored value on each call.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;
import kotlin.reflect.KClass;

/**
 * Internal descriptor for class 'android.widget.DayPickerViewPager'.
 */
public final class DayPickerViewPagerDescriptor extends ViewPagerDescriptor {

    public final KClass<?> intendedClass;

    public DayPickerViewPagerDescriptor() {
        this.intendedClass = StringExtKt.toKClass("android.widget.DayPickerViewPager");
    }

    @Override
    public final KClass<?> getIntendedClass() {
        return this.intendedClass;
    }
}
