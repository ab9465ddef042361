package com.fentavio.storyly.data

import com.fentavio.storyly.StoryGroupListOrientation
import com.fentavio.storyly.storylylist.ListSectionMode

/** The bar style that a story group list is given with its data; null values keep the defaults. */
internal class BarStyle(
    val layoutMode: ListSectionMode? = null,
    val orientation: StoryGroupListOrientation? = null,
    val sections: Int? = null,
    val horizontalItemPadding: Float? = null,
    val verticalItemPadding: Float? = null,
    val edgeSpacing: Int? = null,
    val topEdgePadding: Float? = null,
    val bottomEdgePadding: Float? = null,
    val startEdgePadding: Float? = null,
    val endEdgePadding: Float? = null
)
