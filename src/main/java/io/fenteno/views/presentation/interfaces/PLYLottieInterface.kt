/*
 * Contract to set up a looping, scaled animation, then play or stop it.
 */
package io.fenteno.views.presentation.interfaces

import android.widget.ImageView

interface PLYLottieInterface {

    fun setup(animation: String, loop: Boolean, scaleType: ImageView.ScaleType)

    fun play()

    fun stop()
}
