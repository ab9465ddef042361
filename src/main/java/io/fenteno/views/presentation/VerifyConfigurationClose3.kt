/*
 * Lambda that calls close() with no arguments on the presentation controller.
 */
package io.fenteno.views.presentation

internal val verifyConfigurationSecondClose: () -> Unit = {
    PLYPresentationViewController.close()
}
