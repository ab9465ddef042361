/*
 * Holds one analytics event as a serializable record whose properties are written under snake_case
 * keys, and turns it into a JSON string or a key-value map. Most fields default to null. The SDK
 * version, timestamps, user ids and device details are filled from defaults read when an instance
 * is built, so PLYManager.storage, PLYManager.context and Fenteno must be usable at that moment
 * unless the caller passes those values. toJson and toMap both encode through the shared
 * PLYJsonProvider.json, and toMap then parses that text again with JSONObject. Each returns null
 * instead of throwing when a step fails.
 */
package io.fenteno.models

import io.fenteno.common.deviceType
import io.fenteno.ext.PLYPresentationType
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.getCurrentDate
import io.fenteno.views.getCurrentTimestamp
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Default values are evaluated on every construction, so two events built a second apart get
 * different eventCreatedAtMs and eventCreatedAt values, while copy() keeps the values of the
 * instance it copies. The device default joins manufacturer and model with one space.
 */
@Serializable
data class PLYEventProperties(
    @SerialName("sdk_version") val sdkVersion : String = "4.3.3",
    @SerialName("event_name") val eventName : String,
    @SerialName("event_created_at_ms") val eventCreatedAtMs : Long = getCurrentTimestamp(),
    @SerialName("event_created_at") val eventCreatedAt : String = getCurrentDate(),
    @SerialName("displayed_presentation") val displayedPresentation : String? = null,
    @SerialName("is_fallback_presentation") val isFallbackPresentation : Boolean? = null,
    @SerialName("presentation_type") val presentationType : PLYPresentationType? = null,
    @SerialName("placement_id") val placementId : String? = null,
    @SerialName("audience_id") val audienceId : String? = null,
    @SerialName("user_id") val userId : String? = PLYManager.storage.vendorUserId,
    @SerialName("anonymous_user_id") val anonymousUserId : String = Fenteno.anonymousUserId,
    @SerialName("purchasable_plans") val purchasablePlans : List<PLYEventPropertyPlan>? = null,
    @SerialName("deeplink_identifier") val deeplinkIdentifier : String? = null,
    @SerialName("source_identifier") val sourceIdentifier : String? = null,
    @SerialName("selected_plan") val selectedPlan : String? = null,
    @SerialName("previous_selected_plan") val previousSelectedPlan : String? = null,
    @SerialName("selected_presentation") val selectedPresentation : String? = null,
    @SerialName("previous_selected_presentation") val previousSelectedPresentation : String? = null,
    @SerialName("link_identifier") val linkIdentifier : String? = null,
    @SerialName("carousels") val carousels : List<PLYEventPropertyCarousel>? = null,
    @SerialName("language") val language : String? = null,
    @SerialName("device") val device : String? = String.format("%s %s", PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    @SerialName("os_version") val osVersion : String = PLYManager.storage.deviceVersion,
    @SerialName("type") val type : String? = PLYManager.context.deviceType,
    @SerialName("error_message") val errorMessage : String? = null,
    @SerialName("cancellation_reason_id") val cancellationReasonId : String? = null,
    @SerialName("cancellation_reason") val cancellationReason : String? = null,
    @SerialName("plan") val plan : String? = null,
    @SerialName("promo_offer") val promoOffer : String? = null,
    @SerialName("selected_product") val selectedProduct : String? = null,
    @SerialName("plan_change_type") val planChangeType : String? = null,
    @SerialName("running_subscriptions") val runningSubscriptions : List<PLYEventPropertySubscription>? = null,
    @SerialName("content_id") val contentId : String? = null,
    @SerialName("session_duration") val sessionDuration : Long? = null,
    @SerialName("session_count") val sessionCount : Int? = null,
    @SerialName("app_installed_at") val appInstalledAt : String? = null,
    @SerialName("app_installed_at_ms") val appInstalledAtMs : Long? = null,
    @SerialName("screen_duration") val screenDuration : Long? = null,
    @SerialName("screen_displayed_at") val screenDisplayedAt : String? = null,
    @SerialName("screen_displayed_at_ms") val screenDisplayedAtMs : Long? = null,
    @SerialName("ab_test_id") val abTestId : String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId : String? = null,
    @SerialName("paywall_request_duration_in_ms") val paywallRequestDurationInMs : Long? = null,
    @SerialName("network_information") val networkInformation : Map<String, Long>? = null
) {

    fun toJson() : String? {
        // Any exception thrown while encoding is caught and turned into a null result, so callers
        // cannot tell one failure cause from another.
        return runCatching {
            // Whether null fields and fields left at their defaults appear in the output depends
            // on how PLYJsonProvider.json is configured, not on this class.
            PLYJsonProvider.json.encodeToString(this)
        }.getOrNull()
    }
    
    fun toMap(): Map<String, Any?>? {
        return runCatching {
            // The map is built from the encoded JSON text rather than from the fields directly, so
            // its keys are the SerialName values such as event_name, and it holds only what the
            // encoder wrote.
            val jsonString = PLYJsonProvider.json.encodeToString(this)
            // A failure in encoding, in JSONObject parsing or in the toMap conversion makes the
            // whole method return null rather than a partial map.
            JSONObject(jsonString).toMap()
        }.getOrNull()
    }
}
