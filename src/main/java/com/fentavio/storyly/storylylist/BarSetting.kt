/*
 * Works out the story list bar's orientation, section count, item spacing and edge paddings from
 * three inputs: the config's bar settings, an optional per-layout BarStyle and an optional
 * ScaleInfo. Each value is a lazy property, computed once on its first read. When a scale is
 * present, style values or scaledValue fallbacks multiplied by the scale replace the config
 * values. Without a scale, config values with dp defaults apply. The edge paddings read the
 * orientation through the companion helper, so orientation is resolved before them.
 */
package com.fentavio.storyly.storylylist

import com.fentavio.storyly.StoryGroupListOrientation
import com.fentavio.storyly.StoryGroupSize
import com.fentavio.storyly.config.StorylyConfig
import com.fentavio.storyly.data.BarStyle
import com.fentavio.storyly.util.dpToPx

internal data class BarSetting(
    val orientation: StoryGroupListOrientation,
    val sections: Int,
    val horizontalItemPadding: Int,
    val verticalItemPadding: Int,
    val backgroundColor: Int,
    val marginTop: Int,
    val marginBottom: Int,
    val marginStart: Int,
    val marginEnd: Int
) {
    internal class ResolvedBarSettings(
        config: StorylyConfig,
        style: BarStyle?,
        scale: ScaleInfo?
    ) : BarSettingBase(config, style, scale) {
        val orientation: StoryGroupListOrientation by lazy {
            // With a layout mode other than None, the style's orientation replaces the config's.
            // If the style gives none, this falls back to the default, not to the config value.
            var result = config.bar.orientation ?: StoryGroupListDefaults.DefaultOrientation
            if (layoutMode != ListSectionMode.None) {
                result = style?.orientation ?: StoryGroupListDefaults.DefaultOrientation
            }
            result
        }

        val sections: Int by lazy {
            // Sections follow the same rule as orientation. The config count defaults to 1. With a
            // layout mode, the config count is ignored, and the style count is used, or 1 if the
            // style gives none.
            val section = config.bar.section ?: 1
            if (layoutMode != ListSectionMode.None) style?.sections ?: 1
            else section
        }

        val horizontalItemPadding: Int by lazy {
            // When the config sets no padding, Small groups default to 15dp and every other size
            // to 10dp.
            val barItemPadding = when (size) {
                StoryGroupSize.Small -> config.bar.horizontalPaddingBetweenItems ?: 15f.dpToPx()
                else -> config.bar.horizontalPaddingBetweenItems ?: 10f.dpToPx()
            }
            val itemPadding = style?.horizontalItemPadding ?: scaledValue(6f, 13f)

            // With a scale, the style padding always wins over the config, and toInt truncates.
            // For example, a style padding of 13 at scale 1.5 gives 19.5, which becomes 19.
            if (scale != null) {
                (itemPadding * scale.scale).toInt()
            } else {
                barItemPadding
            }
        }

        val verticalItemPadding: Int by lazy {
            // This mirrors horizontalItemPadding, using the vertical config and style fields.
            val barItemPadding = when (size) {
                StoryGroupSize.Small -> config.bar.verticalPaddingBetweenItems ?: 15f.dpToPx()
                else -> config.bar.verticalPaddingBetweenItems ?: 10f.dpToPx()
            }
            val itemPadding = style?.verticalItemPadding ?: scaledValue(6f, 13f)

            if (scale != null) {
                (itemPadding * scale.scale).toInt()
            } else {
                barItemPadding
            }
        }

        val edgeSpacing: Int by lazy {
            // Taken only from the style, with no scaling and no config fallback. Without a style
            // it is 0.
            style?.edgeSpacing ?: 0
        }

        val topEdgePadding: Int by lazy {
            // Without a scale, only vertical lists get top padding: the config's
            // verticalEdgePadding, or 8dp by default. Horizontal lists get 0. With a scale,
            // orientation is ignored, and the style value or scaledValue(5f, 12f) is multiplied by
            // the scale.
            val barTopEdgePadding = if (resolveOrientation(this@ResolvedBarSettings) == StoryGroupListOrientation.Vertical) {
                config.bar.verticalEdgePadding ?: 8f.dpToPx()
            } else {
                0
            }

            if (scale != null) {
                val topEdgePadding = style?.topEdgePadding ?: scaledValue(5f, 12f)
                (topEdgePadding * scale.scale).toInt()
            } else {
                barTopEdgePadding
            }
        }

        val bottomEdgePadding: Int by lazy {
            // This uses the same rules as topEdgePadding, applied to the bottom edge.
            val barBottomEdgePadding = if (resolveOrientation(this@ResolvedBarSettings) == StoryGroupListOrientation.Vertical) {
                config.bar.verticalEdgePadding ?: 8f.dpToPx()
            } else {
                0
            }

            if (scale != null) {
                val bottomEdgePadding = style?.bottomEdgePadding ?: scaledValue(5f, 12f)
                (bottomEdgePadding * scale.scale).toInt()
            } else {
                barBottomEdgePadding
            }
        }

        val startEdgePadding: Int by lazy {
            // Start and end paddings use the horizontal axis instead. Without a scale, horizontal
            // lists get horizontalEdgePadding, or 8dp by default, and vertical lists get 0. With a
            // scale, the fallback is scaledValue(10f, 12f).
            val barStartEdgePadding = if (resolveOrientation(this@ResolvedBarSettings) == StoryGroupListOrientation.Horizontal) {
                config.bar.horizontalEdgePadding ?: 8f.dpToPx()
            } else {
                0
            }

            if (scale != null) {
                val startEdgePadding = style?.startEdgePadding ?: scaledValue(10f, 12f)
                (startEdgePadding * scale.scale).toInt()
            } else {
                barStartEdgePadding
            }
        }

        val endEdgePadding: Int by lazy {
            val barEndEdgePadding = if (resolveOrientation(this@ResolvedBarSettings) == StoryGroupListOrientation.Horizontal) {
                config.bar.horizontalEdgePadding ?: 8f.dpToPx()
            } else {
                0
            }

            if (scale != null) {
                val endEdgePadding = style?.endEdgePadding ?: scaledValue(10f, 12f)
                (endEdgePadding * scale.scale).toInt()
            } else {
                barEndEdgePadding
            }
        }

        internal companion object {
            /**
             * Reading settings.orientation here triggers its lazy initialization if it has not run
             * yet.
             */
            fun resolveOrientation(settings: ResolvedBarSettings): StoryGroupListOrientation {
                return settings.orientation
            }
        }
    }
}
