/*
 * Holds styling attributes decoded from serialized data, and every field is nullable and defaults
 * to null, so a missing key decodes to null. Several attributes come as a pair: a single value and
 * a Colors or Gradients container. For these pairs, the resolver methods return the container's
 * color() result when it is non-null, and otherwise the single value. The class and its properties
 * are open, so subclasses can override them.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class Style {
    @SerialName("background_color")
    open var backgroundColor: String? = null
    @SerialName("background_colors")
    open var backgroundColors: Colors? = null
    @SerialName("background_gradient")
    open var backgroundGradient: BackgroundGradient? = null
    @SerialName("background_gradients")
    open var backgroundGradients: Gradients? = null
    @SerialName("border_gradient")
    open var borderGradient: BackgroundGradient? = null
    @SerialName("border_gradients")
    open var borderGradients: Gradients? = null
    @SerialName("height")
    open var height: String? = null
    @SerialName("width")
    open var width: String? = null
    /**
     * padding is a Float, while the size limits such as height and width are Strings, so padding
     * input must be numeric to decode.
     */
    @SerialName("padding")
    open var padding: Float? = null
    @SerialName("max_width")
    open var maxWidth: String? = null
    @SerialName("min_width")
    open var minWidth: String? = null
    @SerialName("max_height")
    open var maxHeight: String? = null
    @SerialName("min_height")
    open var minHeight: String? = null
    @SerialName("corner_radius")
    open var cornerRadius: Float? = null
    @SerialName("border_width")
    open var borderWidth: Float? = null
    @SerialName("border_color")
    open var borderColor: String? = null
    @SerialName("border_colors")
    open var borderColors: Colors? = null
    @SerialName("h_align")
    open var hAlign: String? = null
    @SerialName("v_align")
    open var vAlign: String? = null
    @SerialName("alpha")
    open var alpha: Float? = null
    @SerialName("thickness")
    open var thickness: Float? = null
    @SerialName("color")
    open var color: String? = null
    @SerialName("colors")
    open var colors: Colors? = null
    @SerialName("font")
    open var font: Font? = null
    @SerialName("alignment")
    open var alignment: String? = null
    @SerialName("strike")
    open var strike: String? = null
    @SerialName("underline")
    open var underline: String? = null
    @SerialName("content_mode")
    open var contentMode: String? = null
    /**
     * proportion is the only Double; the other numeric fields are Float.
     */
    @SerialName("proportion")
    open var proportion: Double? = null
    @SerialName("unselected_color")
    open var unSelectedColor: String? = null
    @SerialName("unselected_colors")
    open var unSelectedColors: Colors? = null
    @SerialName("selected_color")
    open var selectedColor: String? = null
    @SerialName("selected_colors")
    open var selectedColors: Colors? = null
    @SerialName("size")
    open var size: String? = null

    /**
     * If backgroundColors is null or its color() gives null, the plain backgroundColor property is
     * returned. For example, a style with no backgroundColors and a backgroundColor set returns
     * that string, and a style with neither set returns null. The bare name refers to the
     * property, not to this function.
     */
    fun backgroundColor(): String? {
        return this.backgroundColors?.color() ?: backgroundColor
    }
    /**
     * Same fallback for gradients: a non-null result from backgroundGradients wins over
     * backgroundGradient.
     */
    fun backgroundGradient(): BackgroundGradient? {
        return this.backgroundGradients?.color() ?: backgroundGradient
    }
    fun borderColor(): String? {
        return this.borderColors?.color() ?: borderColor
    }
    fun borderGradient(): BackgroundGradient? {
        return this.borderGradients?.color() ?: borderGradient
    }
    fun color(): String? {
        return this.colors?.color() ?: color
    }
    /**
     * Selection-state colors follow the same rule, so callers get the effective value only through
     * these resolvers.
     */
    fun selectedColor(): String? {
        return this.selectedColors?.color() ?: selectedColor
    }
    fun unSelectedColor(): String? {
        return this.unSelectedColors?.color() ?: unSelectedColor
    }

    /**
     * Prints the raw stored fields, not the resolved values, so a style with only backgroundColors
     * set shows backgroundColor=null.
     */
    override fun toString(): String {
        return "Style(backgroundColor=$backgroundColor, backgroundColors=$backgroundColors" +
                ", backgroundGradient=$backgroundGradient, backgroundGradients=$backgroundGradients" +
                ", borderGradient=$borderGradient, borderGradients=$borderGradients" +
                ", height=$height, width=$width, padding=$padding, maxWidth=$maxWidth" +
                ", minWidth=$minWidth, maxHeight=$maxHeight, minHeight=$minHeight" +
                ", cornerRadius=$cornerRadius, borderColor=$borderColor, borderColors=$borderColors" +
                ", borderWidth=$borderWidth, hAlign=$hAlign, vAlign=$vAlign, alpha=$alpha" +
                ", alignment=$alignment, thickness=$thickness, color=$color, colors=$colors" +
                ", font=$font, strike=$strike, underline=$underline, unSelectedColor=$unSelectedColor" +
                ", unSelectedColors=$unSelectedColors, contentMode=$contentMode, proportion=$proportion" +
                ", selectedColor=$selectedColor, selectedColors=$selectedColors, )"
    }
}
