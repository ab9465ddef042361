/*
 * Shows a Lottie animation for a Lottie component, in a client-supplied view when
 * Fenteno.lottieView is set and in PLYLottieView otherwise. Playback is driven only when the view
 * implements PLYLottieInterface. setup hands it the animation URL with the loop and scale options,
 * display starts it in a coroutine after a short delay, and hiding or destroying stops it. A view
 * that doesn't implement the interface is shown as it is.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.fenteno.ext.Fenteno
import io.fenteno.views.presentation.interfaces.PLYLottieInterface
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.views.PLYLottieView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LottieView(override val context: Context, override val component: Lottie) : ChildView<Lottie>(context, component) {

    /**
     * A view from Fenteno.getLottieView takes priority over the built-in PLYLottieView. This is
     * evaluated during construction.
     */
    override val view: View = if (hasProvidedLottieView()) getClientLottieView() else PLYLottieView(context)

    private fun getClientLottieView(): View {
        // A null result from the provider falls back to an empty View.
        val view = Fenteno.lottieView?.invoke() ?: View(context)

        return view
    }

    private fun hasProvidedLottieView(): Boolean {
        return Fenteno.lottieView != null
    }

    override fun onDestroy() {
        stop()
    }

    override fun onDisplayed() {
        play()
    }

    override fun onHidden() {
        stop()
    }

    fun play() {
        if (view is PLYLottieInterface) {
            launch {
                // The 100 ms wait happens inside the coroutine, so onDisplayed returns at once.
                delay(100)
                (view as PLYLottieInterface).play()
            }
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val animationUrl = component.animationUrl()
        if (view is PLYLottieInterface && animationUrl != null) {
            (view as PLYLottieInterface).setup(animationUrl, loop = component.repeat == true, scaleType =  if (component.zoomToFill == true) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.CENTER_INSIDE)
        }

        view.post {

            // Size limits apply only when the view is an ImageView, and posting defers them until
            // after the current UI work.
            if (componentMaxHeight > 0 && this.view is ImageView) (this.view as ImageView).maxHeight = componentMaxHeight
            if (componentMaxWidth > 0 && this.view is ImageView) (this.view as ImageView).maxWidth = componentMaxWidth
        }
    }

    fun stop() {
        if (view is PLYLottieInterface) {
            launch {
                (view as PLYLottieInterface).stop()
            }
        }
    }

}
