/*
 * Reports a WebSocket frame that is too big, with its size in the message. Its copy keeps the same
 * size and links the original as its cause.
 */
package io.ktor.websocket

import kotlinx.coroutines.CopyableThrowable
import kotlinx.coroutines.ExperimentalCoroutinesApi

@OptIn(ExperimentalCoroutinesApi::class)
class FrameTooBigException(private val frameSize: Long) : Exception(), CopyableThrowable<FrameTooBigException> {

    override fun createCopy(): FrameTooBigException {
        return FrameTooBigException(frameSize).also { it.initCause(this) }
    }

    override val message: String
        get() = "Frame is too big: $frameSize"
}
