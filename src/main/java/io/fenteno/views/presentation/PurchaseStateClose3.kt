/*
 * Lambda closing the presentation controller by calling close with true.
 */
package io.fenteno.views.presentation

internal val purchaseStateThirdClose: () -> Unit = {
    PLYPresentationViewController.close(true)
}
