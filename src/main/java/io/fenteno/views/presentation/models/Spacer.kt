/*
 * Serialized as "spacer", this component reports both height and width whenever its style sets a
 * size.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spacer")
class Spacer : Component(){

    override fun hasHeight(): Boolean {
        // The style is the current state's style, falling back to the normal one.
        return super.hasHeight() || this.style().size != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || this.style().size != null
    }




}
