/*
 * Each descriptor states in intendedClass the view class it is meant for, and subclasses narrow it
 * to a more specific widget. Library widgets are named as strings through toKClass, whose result
 * may be null. getSkeletons overrides call super first, so a view's base skeletons come before its
 * text lines, check mark or progress drawable. getType marks text and progress views.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import android.widget.AbsSeekBar
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.ViewAnimator
import com.cyvazo.sdk.common.utils.Colors
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import kotlin.reflect.KClass

// The base descriptors that the view descriptors of this folder extend.

internal open class FrameLayoutDescriptor : ViewGroupDescriptor() {
    override val intendedClass: KClass<*>? = FrameLayout::class
}

internal open class LinearLayoutGroupDescriptor : ViewGroupDescriptor() {
    override val intendedClass: KClass<*>? = LinearLayout::class
}

/** Rows and columns of a linear layout (table rows, radio groups, menu and button bars). */
internal abstract class AbstractTableDescriptor : LinearLayoutGroupDescriptor()

internal open class RecyclerViewDescriptor : ViewGroupDescriptor() {
    /**
     * Named by a string with no import of the library class; the nullable type lets toKClass
     * return null.
     */
    override val intendedClass: KClass<*>? = "androidx.recyclerview.widget.RecyclerView".toKClass()
}

internal open class DrawerLayoutDescriptor : ViewGroupDescriptor() {
    override val intendedClass: KClass<*>? = "androidx.drawerlayout.widget.DrawerLayout".toKClass()
}

internal open class ChartDescriptor : ViewGroupDescriptor() {
    override val intendedClass: KClass<*>? = "com.github.mikephil.charting.charts.Chart".toKClass()
}

internal open class ViewAnimatorDescriptor : FrameLayoutDescriptor() {
    override val intendedClass: KClass<*>? = ViewAnimator::class
}

/**
 * Narrows the type to a non-null KClass, which a platform class literal allows.
 */
internal open class ImageButtonDescriptor : ImageViewDescriptor() {
    override val intendedClass: KClass<*> = ImageButton::class
}

/**
 * Text: one TEXT skeleton per non-empty line of the laid-out text, in the text's colour.
 */
internal open class TextViewBaseDescriptor : ViewDescriptor() {
    override val intendedClass: KClass<*>? = TextView::class

    /**
     * TEXT also covers every subclass here, including compound and toggle buttons.
     */
    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.TEXT

    override fun getSkeletons(view: View, result: MutableList<Skeleton>) {
        super.getSkeletons(view, result)
        if (view !is TextView) return
        // Before the first layout pass there are no lines, so only the base skeletons are added.
        val layout = view.layout ?: return
        // Padding minus scroll maps layout coordinates to the view's own. With totalPaddingLeft
        // 16, totalPaddingTop 8, no scroll and a line spanning 0 to 120 across and 0 to 40 down,
        // the skeleton is Rect(16, 8, 136, 48).
        val left = view.totalPaddingLeft - view.scrollX
        val top = view.totalPaddingTop - view.scrollY
        for (line in 0 until layout.lineCount) {
            val lineLeft = layout.getLineLeft(line).toInt()
            val lineRight = layout.getLineRight(line).toInt()
            // Lines with no width, such as empty ones, give no skeleton.
            if (lineRight <= lineLeft) continue
            result += Skeleton(
                Skeleton.Type.TEXT,
                Colors(view.currentTextColor),
                0,
                android.graphics.Rect(left + lineLeft, top + layout.getLineTop(line), left + lineRight, top + layout.getLineBottom(line)),
                null,
                null,
                false
            )
        }
    }
}

internal abstract class NumericTextBaseDescriptor : TextViewBaseDescriptor()

/** A text with its check mark or switch drawn beside it. */
internal open class CompoundButtonMapper : NumericTextBaseDescriptor() {
    override val intendedClass: KClass<*>? = CompoundButton::class

    override fun getSkeletons(view: View, result: MutableList<Skeleton>) {
        super.getSkeletons(view, result)
        // CompoundButton.getButtonDrawable exists only from API 23, so older devices get the text
        // skeletons alone.
        if (android.os.Build.VERSION.SDK_INT >= 23) (view as? CompoundButton)?.buttonDrawable?.toSkeleton()?.let { result += it }
    }
}

internal open class ToggleButtonDescriptor : CompoundButtonMapper() {
    override val intendedClass: KClass<*>? = ToggleButton::class
}

/** Progress: the progress (or indeterminate) drawable over the background. */
internal open class AbstractProgressBarDescriptor : ViewDescriptor() {
    override val intendedClass: KClass<*>? = ProgressBar::class

    /**
     * PROGRESS also covers seek bars, which inherit this descriptor.
     */
    override fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type =
        Wireframe.Frame.Scene.Window.View.Type.PROGRESS

    /**
     * Indeterminate bars use their indeterminate drawable and the others their progress drawable;
     * a null drawable adds nothing.
     */
    override fun getSkeletons(view: View, result: MutableList<Skeleton>) {
        super.getSkeletons(view, result)
        val bar = view as? ProgressBar ?: return
        (if (bar.isIndeterminate) bar.indeterminateDrawable else bar.progressDrawable)?.toSkeleton()?.let { result += it }
    }
}

/**
 * Seek bars reuse the progress skeleton, and their thumb gets no separate skeleton.
 */
internal open class AbsSeekBarDescriptor : AbstractProgressBarDescriptor() {
    override val intendedClass: KClass<*>? = AbsSeekBar::class
}

internal abstract class BaseWidgetDescriptor : AbsSeekBarDescriptor()
