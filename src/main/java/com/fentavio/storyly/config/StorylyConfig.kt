package com.fentavio.storyly.config

import com.fentavio.storyly.StoryGroupListOrientation
import com.fentavio.storyly.StoryGroupSize

/**
 * What the host sets for the story group list: the bar (orientation, section count, paddings in
 * pixels; null keeps the default) and the groups' size.
 */
class StorylyConfig(
    val bar: Bar = Bar(),
    val group: Group = Group()
) {
    class Bar(
        val orientation: StoryGroupListOrientation? = null,
        val section: Int? = null,
        val horizontalPaddingBetweenItems: Int? = null,
        val verticalPaddingBetweenItems: Int? = null,
        val horizontalEdgePadding: Int? = null,
        val verticalEdgePadding: Int? = null
    )

    class Group(
        val size: StoryGroupSize = StoryGroupSize.Small
    )
}
