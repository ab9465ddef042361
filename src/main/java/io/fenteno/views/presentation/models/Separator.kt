/*
 * Separator component, tagged "separator", that counts as sized on either axis once its style sets
 * a thickness.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
data class Separator(
    @SerialName("is_horizontal")
    val isHorizontal: Boolean? = null
): Component() {

    /**
     * A style thickness alone is enough to report a height (and, below, a width), even when the
     * base check finds none.
     */
    override fun hasHeight(): Boolean {
        return super.hasHeight() || style().thickness != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || style().thickness != null
    }
}
