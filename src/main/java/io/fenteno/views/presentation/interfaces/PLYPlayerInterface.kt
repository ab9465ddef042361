package io.fenteno.views.presentation.interfaces

interface PLYPlayerInterface {

    /**
     * contentMode "fit" fits the video in the view; any other value crops it to fill the view.
     */
    fun setup(url: String, contentMode: String, muted: Boolean, loop: Boolean)

    fun play()

    fun pause()

    fun release()
}
