/*
 * Open descriptor for the charting library's BarChart, resolved by name;
 * HorizontalBarChartDescriptor extends it and overrides getIntendedClass again.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public class BarChartDescriptor extends BarLineChartBaseDescriptor {
    public final KClass<?> barChartClass = StringExtKt.toKClass("com.github.mikephil.charting.charts.BarChart");

    @Override
    public KClass<?> getIntendedClass() {
        return barChartClass;
    }
}
