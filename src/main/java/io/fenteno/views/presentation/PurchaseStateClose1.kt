/*
 * Lambda that closes the presentation controller, passing true to close.
 */
package io.fenteno.views.presentation

internal val purchaseStateFirstClose: () -> Unit = {
    PLYPresentationViewController.close(true)
}
