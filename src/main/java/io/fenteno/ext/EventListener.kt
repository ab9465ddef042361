/*
 * Implementers receive each PLYEvent handed to onEvent by callers.
 */
package io.fenteno.ext

interface EventListener {
    fun onEvent(event: PLYEvent)
}
