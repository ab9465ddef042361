package com.fentavio.storyly.storylylist

import com.fentavio.storyly.StoryGroupSize
import com.fentavio.storyly.config.StorylyConfig
import com.fentavio.storyly.data.BarStyle

/**
 * What the bar settings are resolved from: the style's layout mode (None without a style) and the
 * configured group size.
 */
internal open class BarSettingBase(
    config: StorylyConfig,
    style: BarStyle?,
    scale: ScaleInfo?
) {
    val layoutMode: ListSectionMode = style?.layoutMode ?: ListSectionMode.None

    val size: StoryGroupSize = config.group.size

    /** The value for the group size, before any list scale: small for Small groups, else large. */
    fun scaledValue(small: Float, large: Float): Float =
        if (size == StoryGroupSize.Small) small else large
}
