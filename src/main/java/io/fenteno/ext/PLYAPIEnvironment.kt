/*
 * Groups the API, tracking and paywall base URLs into fixed Staging and Production sets, plus a
 * Custom set built from caller values.
 */
package io.fenteno.ext

sealed class PLYAPIEnvironment(
    internal val apiUrl: String,
    internal val trackingUrl: String,
    internal val paywallUrl: String
) {
   object Staging : PLYAPIEnvironment(
        apiUrl = "https://api-staging.fenteno.io/",
        trackingUrl = "https://tracking-staging.fenteno.io/v1/",
        paywallUrl = "https://paywall-staging.fenteno.io"
    )
    object Production : PLYAPIEnvironment(
        apiUrl = "https://api.fenteno.io/",
        trackingUrl = "https://tracking.fenteno.io/v1/",
        paywallUrl = "https://paywall.fenteno.io"
    )
    /**
     * Each null argument falls back to the Staging URL, so Custom(null, x, null) keeps Staging's
     * API and paywall URLs.
     */
    class Custom(apiUrl: String?, trackingUrl: String?, paywallUrl: String?) : PLYAPIEnvironment(
        apiUrl = apiUrl ?: Staging.apiUrl,
        trackingUrl = trackingUrl ?: Staging.trackingUrl,
        paywallUrl = paywallUrl ?: Staging.paywallUrl
    )
}
