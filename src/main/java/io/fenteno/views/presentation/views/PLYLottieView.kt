package io.fenteno.views.presentation.views

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import io.fenteno.views.presentation.interfaces.PLYLottieInterface

/**
 * The built-in view of a Lottie component when the app provides none (Fenteno.lottieView). No
 * Lottie engine is bundled: the view keeps the animation settings and shows nothing.
 */
class PLYLottieView(context: Context) : AppCompatImageView(context), PLYLottieInterface {
    var animation: String? = null
        private set
    var loop: Boolean = false
        private set
    var isPlaying: Boolean = false
        private set

    override fun setup(animation: String, loop: Boolean, scaleType: ImageView.ScaleType) {
        this.animation = animation
        this.loop = loop
        this.scaleType = scaleType
    }

    override fun play() {
        isPlaying = true
    }

    override fun stop() {
        isPlaying = false
    }
}
