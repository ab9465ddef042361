/*
 * Nested data classes form the tree frames, scenes, windows, views and skeletons, and a view holds
 * further views in subviews. As ViewDescriptor builds them, view rects and skeleton rects are in
 * window coordinates. The skeleton and subview lists are typed as MutableList and Rect is mutable,
 * so they can change after building, and the generated equals and hashCode then change with them.
 */
package com.cyvazo.sdk.wireframe.model

import android.graphics.Point
import android.graphics.Rect
import com.cyvazo.sdk.common.utils.Colors
import com.cyvazo.sdk.common.utils.Lock

/**
 * A record's wireframe: frames of scenes, each scene with its windows and their described views
 * (see WireframeExtKt for the JSON it is written as).
 */
data class Wireframe(
    val frames: List<Frame>,
    val version: Int = 1
) {

    data class Frame(val scenes: List<Scene>) {

        data class Scene(
            val id: String,
            val time: Long,
            val rect: Rect,
            val orientation: Orientation?,
            val type: Type,
            val windows: List<Window>
        ) {

            enum class Orientation { PORTRAIT, PORTRAIT_REVERSED, LANDSCAPE, LANDSCAPE_REVERSED }

            enum class Type { DEVICE, MIRRORED, CONNECTED }

            /**
             * skeletons is null for windows that extract builds; the decor view's background comes
             * from its own description.
             */
            data class Window(
                val id: String,
                val rect: Rect,
                val skeletons: List<View.Skeleton>?,
                val subviews: MutableList<View>?,
                val instanceId: String
            ) {

                /**
                 * skeletons are drawn under subviews and foregroundSkeletons over them; a
                 * sensitive view carries one masking skeleton and no subviews.
                 */
                data class View(
                    val id: String,
                    val name: String,
                    val typename: String,
                    val rect: Rect,
                    val type: Type?,
                    val hasFocus: Boolean,
                    val offset: Point?,
                    val alpha: Float,
                    val skeletons: MutableList<Skeleton>?,
                    val foregroundSkeletons: MutableList<Skeleton>?,
                    val subviews: MutableList<View>?,
                    val instanceId: String,
                    val isSensitive: Boolean,
                    val isDeterministic: Boolean = true,
                    val lock: Lock? = null
                ) {

                    enum class Type {
                        TEXT, IMAGE, AREA, DIMMING, VISUAL_EFFECT, WEB_VIEW, MAP, TAP_BAR, POPOVER,
                        DATE_PICKER, TIME_PICKER, PROGRESS, SPINNING_WHEEL, VIDEO, SURFACE, BUTTON,
                        SPINNER, AD, CHIP
                    }

                    /**
                     * clipRect is set only when the view reaches outside its clip; isClipping is
                     * true when every colour is fully opaque or the skeleton masks.
                     */
                    data class Skeleton(
                        val type: Type,
                        val colors: Colors,
                        val radius: Int,
                        val rect: Rect,
                        val clipRect: Rect?,
                        val flags: Flags?,
                        val isClipping: Boolean
                    ) {
                        enum class Type { GENERAL, TEXT }

                        data class Flags(val shadow: Shadow?) {
                            enum class Shadow { LIGHT, DARK }
                        }
                    }
                }
            }
        }

        companion object
    }

    companion object
}
