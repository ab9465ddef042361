/*
 * Callback through which a paywall reports a user action with its presentation info, parameters
 * and a process listener.
 */
package io.fenteno.ext

interface PLYPaywallActionListener {
    fun onAction(info: PLYPresentationInfo?,
                 presentationAction: PLYPresentationAction,
                 parameters: PLYPresentationActionParameters,
                 processAction: PLYProcessActionListener)
}
