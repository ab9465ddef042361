/*
 * Adds separate track and thumb skeletons for SwitchCompat views. They are appended after the
 * compound button's base skeletons, in that order.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.cyvazo.sdk.common.utils.extensions.plusAssign
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

internal open class SwitchCompatMapper : CompoundButtonMapper() {

    /**
     * The class is looked up by its name, so this property is nullable.
     */
    override val intendedClass: KClass<*>? = "androidx.appcompat.widget.SwitchCompat".toKClass()

    final override fun getSkeletons(
        view: View,
        result: MutableList<Wireframe.Frame.Scene.Window.View.Skeleton>
    ) {
        super.getSkeletons(view, result)
        if (view !is SwitchCompat) return

        // If the getter throws or returns null, trackSkeleton is null, and it is still handed to
        // the plusAssign extension. The thumb is handled the same way.
        val trackDrawable =
            runCatching { view.trackDrawable }.getOrNull()
        val trackSkeleton = trackDrawable?.let { it.toSkeleton() }
        result += trackSkeleton

        val thumbDrawable =
            runCatching { view.thumbDrawable }.getOrNull()
        val thumbSkeleton = thumbDrawable?.let { it.toSkeleton() }
        result += thumbSkeleton
    }
}
