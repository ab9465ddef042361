/*
 * Open descriptor that targets the charting library's BarLineChartBase, resolved by name;
 * BarChartDescriptor builds on it and swaps in its own intended class.
 */
package com.cyvazo.sdk.wireframe;

import com.cyvazo.sdk.common.utils.extensions.StringExtKt;

import kotlin.reflect.KClass;

public class BarLineChartBaseDescriptor extends ChartDescriptor {
    public final KClass<?> barLineChartClass = StringExtKt.toKClass("com.github.mikephil.charting.charts.BarLineChartBase");

    @Override
    public KClass<?> getIntendedClass() {
        return barLineChartClass;
    }
}
