/*
 * Shows a remote image for an Image component. setup posts its work to the view, where it applies
 * size limits, bounds adjustment and scale type. It then takes the measured size, or the computed
 * style size when nothing is measured yet, and picks a URL that fits it before handing the request
 * to the shared Coil loader.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView.ScaleType
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ImageRequest
import io.fenteno.common.isTV
import io.fenteno.managers.PLYManager
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.ImageSize

class ImageView(override val context: Context, override val component: Image) : ChildView<Image>(context, component) {

    override val view: android.widget.ImageView = if (context.isTV) android.widget.ImageView(context) else AppCompatImageView(context)

    /**
     * Picks the smallest listed size that covers both dimensions. With width 300 and height 200,
     * candidates are sorted by height, so a 400x250 entry beats a 320x600 one. With no sizes, or
     * none large enough, it falls back to imageUrl().
     */
    private fun getImageUrl(width: Int, height: Int): String? {

        val sizes = component.sizes ?: return component.imageUrl()

        val size = sizes.filter { s ->
            s.width?.let { it >= width } == true && s.height?.let { it >= height } == true
        }.sortedBy {
            if (width > height) it.height
            else it.width
        }.firstOrNull()

        return size?.url ?: component.imageUrl()

    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Posting runs this after the current UI work, which gives layout a chance to set the
        // measured size; a zero measurement falls back to the style size computed against
        // MATCH_PARENT.
        componentView.post {

            if (componentMaxHeight > 0) view.maxHeight = componentMaxHeight
            if (componentMaxWidth > 0) view.maxWidth = componentMaxWidth

            view.adjustViewBounds = true

            // A missing or unrecognised contentMode ends in CENTER_CROP.
            view.scaleType = when(component.contentMode ?: component.style().contentMode) {
                "fit" -> ScaleType.FIT_CENTER
                "center" -> ScaleType.CENTER_INSIDE
                else -> ScaleType.CENTER_CROP
            }

            val width = if (view.measuredWidth > 0) view.measuredWidth else view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)
            val height = if (view.measuredHeight > 0) view.measuredHeight else view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)

            val imageUrl = getImageUrl(width, height)
                PLYManager.coilImageLoader.enqueue(ImageRequest.Builder(view.context)
                .data(imageUrl)
                .target(view)
                .build())
        }
    }
}
