/*
 * Lambda that closes the presentation controller, passing no arguments to close.
 */
package io.fenteno.views.presentation

internal val verifyConfigurationFirstClose: () -> Unit = {
    PLYPresentationViewController.close()
}
