/*
 * Single-callback listener that is told whether an action should be processed.
 */
package io.fenteno.ext

interface PLYProcessActionListener {
    fun processAction(shouldProcessAction: Boolean)
}
