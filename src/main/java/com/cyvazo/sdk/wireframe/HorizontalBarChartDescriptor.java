/*
 * Narrows BarChartDescriptor to the charting library's HorizontalBarChart, and getIntendedClass
 * returns that class, resolved by name for each instance.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public final class HorizontalBarChartDescriptor extends BarChartDescriptor {
    public final KClass<?> horizontalBarChartClass = StringExtKt.toKClass("com.github.mikephil.charting.charts.HorizontalBarChart");

    @Override
    public final KClass<?> getIntendedClass() {
        return horizontalBarChartClass;
    }
}
