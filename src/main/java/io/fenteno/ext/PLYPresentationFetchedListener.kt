/*
 * Callback for a presentation fetch, receiving either a presentation or an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError

interface PLYPresentationFetchedListener {
    fun onResult(presentation: PLYPresentation? = null, error: PLYError? = null)
}
