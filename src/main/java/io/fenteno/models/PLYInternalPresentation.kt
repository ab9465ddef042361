/*
 * Decodes a presentation from JSON with snake_case keys into an immutable model and adds accessors
 * that choose between alternative fields. Colors come from the structured Colors value first.
 * Plans are looked up through Fenteno.plan. The root layout depends on PLYManager's landscape
 * check.
 */
package io.fenteno.models

import kotlinx.serialization.json.JsonObject
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.views.presentation.models.Colors
import io.fenteno.views.presentation.models.Component
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a null default, so JSON may omit any key but id; a missing id makes
 * decoding fail.
 */
@Serializable
data class PLYInternalPresentation(
    val id: String,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("background_color")
    val backgroundColor: String? = null,
    @SerialName("background_colors")
    val backgroundColors: Colors? = null,
    @SerialName("close_button_color")
    val closeButtonColor: String? = null,
    @SerialName("close_button_colors")
    val closeButtonColors: Colors? = null,
    @SerialName("default_plan_vendor_id")
    val defaultPlanVendorId: String? = null,
    @SerialName("default_presentation_vendor_id")
    val defaultPresentationVendorId: String? = null,
    @SerialName("is_close_button_visible")
    val isCloseButtonVisible: Boolean? = null,
    val language: String? = null,
    @SerialName("root_component")
    val root: Component? = null,
    @SerialName("root_component_landscape")
    val rootLandscape: Component? = null,
    val preview: Boolean? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("ab_test_variant_vendor_id")
    val abTestVariantVendorId: String? = null,
    @SerialName("ab_test_vendor_id")
    val abTestVendorId: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("placement_vendor_id")
    val placementVendorId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("audience_vendor_id")
    val audienceVendorId: String? = null,
    @SerialName("is_fallback")
    val isFallback: Boolean? = null,
    @SerialName("has_paywall")
    val hasPaywall: Boolean? = null,
    @SerialName("is_client")
    val isClient: Boolean? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val metadata: JsonObject? = null,
) {
    // Prefers the color from the Colors object, falling back to the plain color string
    fun backgroundColor(): String? {
        // The elvis applies to the whole let result, so a present Colors whose color() returns
        // null still falls back to the plain string.
        return backgroundColors?.let { it.color() } ?: backgroundColor
    }

    // Prefers the color from the Colors object, falling back to the plain color string
    fun closeButtonColor(): String? {
        // Resolved the same way as backgroundColor(): a null from color() also falls back to the
        // plain string.
        return closeButtonColors?.let { it.color() } ?: closeButtonColor
    }

    // Resolves each presentation plan to its PLYPlan, skipping those that can't be found
    suspend fun plans(): List<PLYPlan> {
        // A null plans list yields an empty list. Entries without planVendorId, and lookups that
        // return null, are dropped, so the result keeps input order but may be shorter. Lookups
        // run one after another because mapNotNull is inline.
        return plans?.mapNotNull {
            if (it.planVendorId != null) {
                Fenteno.plan(it.planVendorId)
            } else null
        } ?: emptyList()
    }

    // Uses the landscape root only when a landscape layout exists and the device is in landscape mode
    fun rootComponent(): Component? {
        // PLYManager.isLandscapeMode() is only consulted when a landscape layout exists.
        return if(rootLandscape != null) {
            if(PLYManager.isLandscapeMode()) {
                rootLandscape ?: root
            } else {
                root
            }
        } else {
            // Without a landscape layout the portrait root is returned even in landscape, and it
            // may itself be null.
            root
        }
    }
}
