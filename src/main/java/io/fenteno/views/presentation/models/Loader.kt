/*
 * Defines a serializable loader component that gets a default 12 by 12 size when its style sets no
 * dimension.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loader")
class Loader : Component() {
    override fun defaultStyle(): Style {
        val style = super.defaultStyle()
        // Any one of these four being set leaves every size unchanged.
        if (style.width == null && style.maxWidth == null && style.height == null && style.maxHeight == null) {
            style.width = "12"
            style.height = "12"
        }
        return style
    }
}
