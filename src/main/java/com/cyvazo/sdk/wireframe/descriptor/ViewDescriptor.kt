package com.cyvazo.sdk.wireframe.descriptor

import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import com.cyvazo.sdk.common.utils.Colors
import com.cyvazo.sdk.common.utils.extensions.getSmartlookId
import com.cyvazo.sdk.wireframe.ViewInstanceIds
import com.cyvazo.sdk.wireframe.VisibilityAnimationTags
import com.cyvazo.sdk.wireframe.WireframeExtractor
import com.cyvazo.sdk.wireframe.extension.foregroundDrawable
import com.cyvazo.sdk.wireframe.extension.isDrawn
import com.cyvazo.sdk.wireframe.extension.isInvisibleForWireframe
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import com.cyvazo.sdk.wireframe.toSkeleton
import kotlin.reflect.KClass

/**
 * Describes one kind of view for the wireframe; WireframeExtractor picks the descriptor of the
 * most specific registered class. Rects of skeletons are given in the view's own coordinates and
 * moved into the window's by describe.
 */
internal open class ViewDescriptor {

    enum class ExtractionMode {
        /** The view is described (and its children, for a group). */
        TRAVERSE,

        /** The view is not shown, so it is left out with its children. */
        IGNORE
    }

    open val intendedClass: KClass<*>? = View::class

    /**
     * A view is left out when it is not VISIBLE (unless a disappearing transition still draws it),
     * fully transparent, of no size, marked invisible for the wireframe or not drawn yet.
     */
    open fun getExtractionMode(view: View): ExtractionMode = when {
        view.visibility != View.VISIBLE && !VisibilityAnimationTags.isVisibilityAnimating(view) -> ExtractionMode.IGNORE
        view.alpha == 0f || view.width <= 0 || view.height <= 0 -> ExtractionMode.IGNORE
        view.isInvisibleForWireframe -> ExtractionMode.IGNORE
        !view.isDrawn() -> ExtractionMode.IGNORE
        else -> ExtractionMode.TRAVERSE
    }

    open fun getType(view: View): Wireframe.Frame.Scene.Window.View.Type? = null

    open fun getScrollOffset(view: View): Point? = null

    /** The background. */
    open fun getSkeletons(view: View, result: MutableList<Skeleton>) {
        view.background?.toSkeleton()?.let { result += it }
    }

    /** The foreground, drawn over the subviews. */
    open fun getForegroundSkeletons(view: View, result: MutableList<Skeleton>) {
        if (Build.VERSION.SDK_INT >= 23) view.foregroundDrawable?.toSkeleton()?.let { result += it }
    }

    /** A group's children, described within [clip] (window coordinates). */
    open fun getSubviews(view: View, rect: Rect, clip: Rect): MutableList<Wireframe.Frame.Scene.Window.View>? = null

    /**
     * The view as the wireframe shows it, or null when it is left out or lies outside [clip]. A
     * sensitive view is one masking skeleton over its whole area: no text, colours or subviews.
     */
    fun describe(view: View, clip: Rect): Wireframe.Frame.Scene.Window.View? {
        if (getExtractionMode(view) == ExtractionMode.IGNORE) return null

        val location = IntArray(2)
        view.getLocationInWindow(location)
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        if (!Rect.intersects(rect, clip)) return null

        val isSensitive = WireframeExtractor.sensitivityDeterminer?.isViewSensitive(view) == true
        val skeletons = mutableListOf<Skeleton>()
        val foregroundSkeletons = mutableListOf<Skeleton>()
        var subviews: MutableList<Wireframe.Frame.Scene.Window.View>? = null
        if (isSensitive) {
            skeletons += Skeleton(Skeleton.Type.GENERAL, Colors(MASK_COLOR), 0, Rect(0, 0, view.width, view.height), null, null, true)
        } else {
            getSkeletons(view, skeletons)
            getForegroundSkeletons(view, foregroundSkeletons)
            subviews = getSubviews(view, rect, clip)
        }

        // Skeletons reaching out of the visible area carry the area as their clip.
        val clipRect = if (clip.contains(rect)) null else Rect(clip)
        fun MutableList<Skeleton>.placed() = map {
            it.copy(rect = Rect(it.rect).apply { offset(location[0], location[1]) }, clipRect = clipRect)
        }.toMutableList().takeIf { it.isNotEmpty() }

        return Wireframe.Frame.Scene.Window.View(
            id = view.getSmartlookId() ?: resourceName(view) ?: "",
            name = view.javaClass.simpleName,
            typename = view.javaClass.name,
            rect = rect,
            type = getType(view),
            hasFocus = view.isFocused,
            offset = getScrollOffset(view),
            alpha = view.alpha,
            skeletons = skeletons.placed(),
            foregroundSkeletons = foregroundSkeletons.placed(),
            subviews = subviews,
            instanceId = ViewInstanceIds.idOf(view),
            isSensitive = isSensitive
        )
    }

    private fun resourceName(view: View): String? =
        if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    companion object {
        /** The colour that masked areas are painted with. */
        const val MASK_COLOR = 0xff7c8697.toInt()
    }
}
