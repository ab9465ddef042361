/*
 * Groups an optional Activity with content, presentation, placement, audience and A/B test
 * identifiers, all defaulting to null.
 */
package io.fenteno.ext

import android.app.Activity

data class PLYPresentationInfo(
    val activity: Activity? = null,
    val contentId: String? = null,
    val presentationId: String? = null,
    val placementId: String? = null,
    val audienceId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
)
