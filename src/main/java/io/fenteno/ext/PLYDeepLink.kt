package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

/**
 * Every subclass must supply source, the last constructor parameter; because the optional ids come
 * first, callers name it, e.g. CancellationSurvey(source = "push").
 */
sealed class PLYDeepLink {

    /**
     * Cancellation survey deep link
     * @param source origin of the deep link
     * @param productVendorId product vendor id
     */
    @ExcludeGenerated
    class CancellationSurvey(
        val productVendorId: String? = null,
        override val source: String
    ) : PLYDeepLink()

    /**
     * Presentation display deep link
     * @param source origin of the deep link
     * @param presentationId Presentation id to display
     * @param placementId Placement id to display
     * @param productId Product id to display
     * @param planId Plan id to display
     * @param displayMode Display mode
     */
    @ExcludeGenerated
    class Presentation(
        val presentationId: String? = null,
        val placementId: String? = null,
        val productId: String? = null,
        val planId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        override val source: String
    ) : PLYDeepLink()

    /**
     * Update Google Play payment methods deep link
     * @param source origin of the deep link
     */
    class UpdateBilling (
        override val source: String
    ) : PLYDeepLink() {
        /**
         * A fixed Google Play payment-methods URL, the same for every instance whatever the
         * source.
         */
        val intentUrl = "https://play.google.com/store/paymentmethods"
    }

    /**
     * Subscription page display deep link
     * @param source origin of the deep link
     */
    @ExcludeGenerated
    class Subscriptions(override val source: String) : PLYDeepLink()

    /**
     * Origin of the deep link
     */
    abstract val source: String
}
