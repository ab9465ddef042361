package io.fenteno.ext

/**
 * The SDK screens that a deeplink or a UI listener can name.
 */
enum class PLYUIViewType {
    PRESENTATION,
    SUBSCRIPTION_LIST,
    CANCELLATION_PAGE
}
