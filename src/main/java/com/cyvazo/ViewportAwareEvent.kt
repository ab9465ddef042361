package com.cyvazo

/**
 * An event that needs the size of the screen it happened on.
 */
internal interface ViewportAwareEvent {
    fun setViewport(viewport: Size)
}
