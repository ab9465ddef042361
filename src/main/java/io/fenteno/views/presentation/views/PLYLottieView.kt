package io.fenteno.views.presentation.views

import android.content.Context
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import io.fenteno.views.presentation.interfaces.PLYLottieInterface

/**
 * The built-in view of a Lottie component when the app provides none (Fenteno.lottieView): the
 * animation is loaded from its URL and repeats forever when loop is set.
 */
class PLYLottieView(context: Context) : LottieAnimationView(context), PLYLottieInterface {

    override fun setup(animation: String, loop: Boolean, scaleType: ImageView.ScaleType) {
        setAnimationFromUrl(animation)
        repeatCount = if (loop) LottieDrawable.INFINITE else 0
        this.scaleType = scaleType
    }

    override fun play() {
        playAnimation()
    }

    override fun stop() {
        pauseAnimation()
    }
}
