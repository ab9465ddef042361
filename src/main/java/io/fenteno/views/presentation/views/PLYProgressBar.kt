/*
 * Shows an indeterminate progress bar whose size setParams bounds. The minimums become the view's
 * minimum width and height, and the maximums cap the measure specs in onMeasure through
 * boundedSpec.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.widget.ProgressBar

/**
 * The indeterminate progress indicator of a loader component, kept to the component's sizes.
 */
class PLYProgressBar(context: Context) : ProgressBar(context) {
    private var componentMaxWidth = 0
    private var componentMaxHeight = 0

    init {
        isIndeterminate = true
    }

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        componentMaxWidth = maxWidth
        componentMaxHeight = maxHeight
        if (minWidth > 0) minimumWidth = minWidth
        if (minHeight > 0) minimumHeight = minHeight
        // A value of zero or less leaves that bound unset. requestLayout makes new maximums apply
        // at the next measure.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(boundedSpec(widthMeasureSpec, componentMaxWidth), boundedSpec(heightMeasureSpec, componentMaxHeight))
    }
}
