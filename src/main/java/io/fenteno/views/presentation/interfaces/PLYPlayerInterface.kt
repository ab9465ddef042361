package io.fenteno.views.presentation.interfaces

interface PLYPlayerInterface {

    /**
     * muted defaults to true, so callers must pass false for audio.
     */
    fun setup(url: String, fallbackUrl: String?, loop: Boolean, muted: Boolean = true)

    fun play()

    fun pause()

    fun release()
}
