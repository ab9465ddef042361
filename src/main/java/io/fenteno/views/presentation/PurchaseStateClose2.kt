/*
 * Lambda that calls close(true) on the presentation controller when invoked.
 */
package io.fenteno.views.presentation

internal val purchaseStateSecondClose: () -> Unit = {
    PLYPresentationViewController.close(true)
}
