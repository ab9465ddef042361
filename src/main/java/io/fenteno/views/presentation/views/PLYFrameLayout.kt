package io.fenteno.views.presentation.views

import android.content.Context
import android.view.View.MeasureSpec
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The layout of a frame component: a ConstraintLayout that keeps to the component's minimum and
 * maximum sizes (a value of zero or less means no bound).
 */
class PLYFrameLayout(context: Context) : ConstraintLayout(context) {
    private var componentMinWidth = 0
    private var componentMaxWidth = 0
    private var componentMinHeight = 0
    private var componentMaxHeight = 0

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        componentMinWidth = minWidth
        componentMaxWidth = maxWidth
        componentMinHeight = minHeight
        componentMaxHeight = maxHeight
        if (minWidth > 0) minimumWidth = minWidth
        if (minHeight > 0) minimumHeight = minHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            boundedSpec(widthMeasureSpec, componentMaxWidth),
            boundedSpec(heightMeasureSpec, componentMaxHeight)
        )
    }
}

/**
 * Caps a measure spec at max, when max is set.
 */
internal fun boundedSpec(spec: Int, max: Int): Int {
    if (max <= 0) return spec
    val size = MeasureSpec.getSize(spec)
    return when (MeasureSpec.getMode(spec)) {
        MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
        else -> MeasureSpec.makeMeasureSpec(minOf(size, max), MeasureSpec.getMode(spec))
    }
}
