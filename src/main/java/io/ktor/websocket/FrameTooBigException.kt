package io.ktor.websocket

import dj.a_2

import qk.h0_2

class FrameTooBigException(private val frameSize: Long) : Exception(), h0_2<FrameTooBigException> {

    /**
     * Returns a new instance carrying the same frameSize as this one.
     */
    override fun f(): FrameTooBigException {
        return FrameTooBigException(frameSize).also { a_2.a(it, this) }
    }

    override val message: String
        get() = "Frame is too big: $frameSize"
}
