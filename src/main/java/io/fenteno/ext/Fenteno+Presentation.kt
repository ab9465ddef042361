package io.fenteno.ext

import android.content.Context
import androidx.core.os.bundleOf
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.CancellationException

/**
 * Returns the presentation for the given properties
 */
suspend fun Fenteno.fetchAsyncPresentation(properties: PLYPresentationViewProperties): PLYPresentation {

    // The presentation is fetched with the default display mode and async set, whatever mode
    // the caller later shows it in.
    val internalPresentation: PLYInternalPresentation = try {
        PLYPresentationManager.getPresentation(properties, PLYPresentationDisplayMode.DEFAULT, async = true)
    } catch (e: CancellationException) {
        // A cancelled caller is no failure: the cancellation goes on as it is.
        throw e
    } catch (e: Throwable) {
        PLYLogger.e("Fetch presentation failed ${e.message}", e)
        // A PLYError is rethrown unchanged; any other throwable is wrapped in PLYError.Unknown, so
        // callers only ever receive PLYError or their own cancellation.
        throw if (e is PLYError) e else PLYError.Unknown(IllegalStateException("Unable to retrieve presentation\n${e.message}", e))
    }

    // Metadata is logged before the copy, and the result always carries the caller's properties.
    return PLYPresentationManager.toPublicPresentation(internalPresentation).also {
        it.metadata?.log()
    }.copy(properties = properties)
}

suspend fun Fenteno.fetchPresentation(
    properties: PLYPresentationViewProperties,
): PLYPresentation {
    return fetchAsyncPresentation(properties = properties)
}

/**
 * Returns the presentation for the given placement or presentation id
 */
suspend fun Fenteno.fetchPresentation(
    placementId: String? = null,
    presentationId: String? = null,
) : PLYPresentation = fetchAsyncPresentation(
    properties = PLYPresentationViewProperties(placementId = placementId, presentationId = presentationId)
)

/**
 * Returns the presentation view relative to properties
 * Returns null when the current running mode doesn't allow displaying a paywall
 */
fun Fenteno.getPresentationView(
    context: Context,
    properties: PLYPresentationViewProperties,
    callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT
): PLYPresentationView? {
    // The content id and the new presentation are set up before the running-mode check, so they
    // apply even when null is returned.
    PLYStoreManager.setContentId(properties.contentId)
    PLYPresentationManager.configureNewPresentation(properties, callback)
    return if (Fenteno.runningMode.checkCanDisplayPaywall()) {
        // The view reads these two bundle keys; the display mode is passed as its enum name.
        PLYPresentationView(
            context,
            bundleOf(
                "properties" to properties,
                "displayMode" to displayMode.name
            )
        )
    } else {
        null
    }
}
