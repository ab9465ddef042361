/*
 * Keeps per-install session, presentation and subscription state in one private SharedPreferences
 * file, with each property reading and writing its own key directly and holding no copy in memory.
 * Any value set through a property, including the ones written by update, can be read straight
 * back, even before the asynchronous write reaches disk. update turns a list of subscription
 * records into the active-subscription keys. toMap gathers the stored values into a flat map keyed
 * by the same preference key strings.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.ext.DistributionType
import io.fenteno.models.PLYSubscriptionData

class PLYSessionStorage(
    private val context: Context
) {

    /**
     * The preferences file is opened on the first property access, not at construction, so
     * building this object does no disk work.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Unset string keys read as null. The edit block applies asynchronously, and putString with
     * null removes the key, so assigning null clears it rather than storing an empty value.
     */
    var lastAppSessionAt: String?
        get() = preferences.getString(KEY_LAST_APP_SESSION_AT, null)
        set(value) = preferences.edit { putString(KEY_LAST_APP_SESSION_AT, value) }

    /**
     * Counters read as 0 until first written. The setter stores the exact value given, so a caller
     * increments by reading, adding one and assigning.
     */
    var numberOfAppSessions: Int
        get() = preferences.getInt(KEY_NUMBER_OF_APP_SESSIONS, 0)
        set(value) = preferences.edit { putInt(KEY_NUMBER_OF_APP_SESSIONS, value) }

    var consecutiveDaysOpened: Int
        get() = preferences.getInt(KEY_CONSECUTIVE_DAYS_OPENED, 0)
        set(value) = preferences.edit { putInt(KEY_CONSECUTIVE_DAYS_OPENED, value) }

    var numberOfPresentationsDisplayed: Int
        get() = preferences.getInt(KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED, 0)
        set(value) = preferences.edit { putInt(KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED, value) }

    var lastPresentationDisplayed: String?
        get() = preferences.getString(KEY_LAST_PRESENTATION_DISPLAYED, null)
        set(value) = preferences.edit { putString(KEY_LAST_PRESENTATION_DISPLAYED, value) }

    var lastPresentationDisplayedAt: String?
        get() = preferences.getString(KEY_LAST_PRESENTATION_DISPLAYED_AT, null)
        set(value) = preferences.edit { putString(KEY_LAST_PRESENTATION_DISPLAYED_AT, value) }

    var numberOfPresentationsDismissed: Int
        get() = preferences.getInt(KEY_NUMBER_OF_PRESENTATIONS_DISMISSED, 0)
        set(value) = preferences.edit { putInt(KEY_NUMBER_OF_PRESENTATIONS_DISMISSED, value) }

    var lastPresentationDismissed: String?
        get() = preferences.getString(KEY_LAST_PRESENTATION_DISMISSED, null)
        set(value) = preferences.edit { putString(KEY_LAST_PRESENTATION_DISMISSED, value) }

    var lastPresentationConverted: String?
        get() = preferences.getString(KEY_LAST_PRESENTATION_CONVERTED, null)
        set(value) = preferences.edit { putString(KEY_LAST_PRESENTATION_CONVERTED, value) }

    var lastPlacementConverted: String?
        get() = preferences.getString(KEY_LAST_PLACEMENT_CONVERTED, null)
        set(value) = preferences.edit { putString(KEY_LAST_PLACEMENT_CONVERTED, value) }

    var lastPlacementDisplayed: String?
        get() = preferences.getString(KEY_LAST_PLACEMENT_DISPLAYED, null)
        set(value) = preferences.edit { putString(KEY_LAST_PLACEMENT_DISPLAYED, value) }

    /**
     * Reads false until written; update sets it from whether any subscription of a subscription
     * plan type was passed in.
     */
    var hasActiveSubscription: Boolean
        get() = preferences.getBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, false)
        set(value) = preferences.edit { putBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, value) }

    var activeSubscriptionPlan: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_PLAN, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_PLAN, value) }

    var activeSubscriptionOffer: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_OFFER, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_OFFER, value) }

    var activeSubscriptionOfferType: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, value) }

    var activeSubscriptionStatus: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_STATUS, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_STATUS, value) }

    var activeSubscriptionStartedAt: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, value) }

    var activeSubscriptionNextRenewalAt: String?
        get() = preferences.getString(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, null)
        set(value) = preferences.edit { putString(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, value) }

    /**
     * Neither update nor any other method here writes this flag or hasExpiredSubscription; they
     * change only through their setters.
     */
    var hasNonConsumable: Boolean
        get() = preferences.getBoolean(KEY_HAS_NON_CONSUMABLE, false)
        set(value) = preferences.edit { putBoolean(KEY_HAS_NON_CONSUMABLE, value) }

    var hasExpiredSubscription: Boolean
        get() = preferences.getBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION, false)
        set(value) = preferences.edit { putBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION, value) }

    /**
     * This key is persisted but left out of toMap, so it never appears in the exported map.
     */
    var currentSessionAt: String?
        get() = preferences.getString(KEY_CURRENT_APP_SESSION_AT, null)
        set(value) = preferences.edit { putString(KEY_CURRENT_APP_SESSION_AT, value) }

    var lastPresentationDismissedAt: String?
        get() = preferences.getString(KEY_LAST_PRESENTATION_DISMISSED_AT, null)
        set(value) = preferences.edit { putString(KEY_LAST_PRESENTATION_DISMISSED_AT, value) }

    /**
     * Each assignment below is a separate edit, so the keys are written one after another rather
     * than as one batch.
     */
    fun update(subscriptions: List<PLYSubscriptionData>) {
        // Only renewing and non-renewing subscription plans count; any other plan type is dropped.
        // For example, [consumable C, renewing A, non-renewing B] becomes [A, B].
        val activeSubscriptions = subscriptions.filter {
            it.plan.type == DistributionType.RENEWING_SUBSCRIPTION ||
            it.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }

        // The first remaining entry is taken as the current subscription, so the caller's list
        // order decides which one is used. In the example, A is chosen over B.
        val latestSubscription = activeSubscriptions.firstOrNull()

        // With an empty or unmatched list this is false, and latestSubscription is null. Every
        // field below then becomes null, which removes its key.
        hasActiveSubscription = activeSubscriptions.isNotEmpty()
        activeSubscriptionPlan = latestSubscription?.plan?.publicId
        // Looks up the plan's promo offer whose store offer id equals the purchase's offer
        // identifier and stores that offer's publicId. For example, if A's offerIdentifier is x
        // and A has an offer with storeOfferId x, that offer's publicId is stored; with no match
        // the key is cleared.
        activeSubscriptionOffer = latestSubscription?.plan?.promoOffers?.firstOrNull { offer ->
            offer.storeOfferId == latestSubscription.data.offerIdentifier
        }?.publicId
        // The offer type and status are stored by enum constant name, so renaming a constant
        // changes the stored and exported value.
        activeSubscriptionOfferType = latestSubscription?.data?.offerType?.name
        activeSubscriptionStatus = latestSubscription?.data?.subscriptionStatus?.name
        activeSubscriptionStartedAt = latestSubscription?.data?.originalPurchasedAt
        activeSubscriptionNextRenewalAt = latestSubscription?.data?.nextRenewalAt
    }

    /**
     * Null strings are skipped, so their keys are simply absent, while the Int and Boolean entries
     * are always present with their defaults. Every value is read afresh from preferences on each
     * call.
     */
    fun toMap(): Map<String, Any> = buildMap {
        lastAppSessionAt?.let { put(KEY_LAST_APP_SESSION_AT, it) }
        put(KEY_NUMBER_OF_APP_SESSIONS, numberOfAppSessions)
        put(KEY_CONSECUTIVE_DAYS_OPENED, consecutiveDaysOpened)
        put(KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED, numberOfPresentationsDisplayed)
        lastPresentationDisplayed?.let { put(KEY_LAST_PRESENTATION_DISPLAYED, it) }
        lastPresentationDisplayedAt?.let { put(KEY_LAST_PRESENTATION_DISPLAYED_AT, it) }
        put(KEY_NUMBER_OF_PRESENTATIONS_DISMISSED, numberOfPresentationsDismissed)
        lastPresentationDismissed?.let { put(KEY_LAST_PRESENTATION_DISMISSED, it) }
        lastPresentationDismissedAt?.let { put(KEY_LAST_PRESENTATION_DISMISSED_AT, it) }
        lastPresentationConverted?.let { put(KEY_LAST_PRESENTATION_CONVERTED, it) }
        lastPlacementDisplayed?.let { put(KEY_LAST_PLACEMENT_DISPLAYED, it) }
        lastPlacementConverted?.let { put(KEY_LAST_PLACEMENT_CONVERTED, it) }
        put(KEY_HAS_ACTIVE_SUBSCRIPTION, hasActiveSubscription)
        activeSubscriptionPlan?.let { put(KEY_ACTIVE_SUBSCRIPTION_PLAN, it) }
        activeSubscriptionOffer?.let { put(KEY_ACTIVE_SUBSCRIPTION_OFFER, it) }
        activeSubscriptionOfferType?.let { put(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, it) }
        activeSubscriptionStatus?.let { put(KEY_ACTIVE_SUBSCRIPTION_STATUS, it) }
        activeSubscriptionStartedAt?.let { put(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, it) }
        activeSubscriptionNextRenewalAt?.let { put(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, it) }
        put(KEY_HAS_NON_CONSUMABLE, hasNonConsumable)
        put(KEY_HAS_EXPIRED_SUBSCRIPTION, hasExpiredSubscription)
        // Written on every call with the fixed value true, and it has no backing preference.
        put("ply_identifiers_as_public_id", true)
    }

    /**
     * The key strings are the persisted storage names and also the keys of the toMap output.
     * Changing one leaves earlier stored values unreadable under the new name.
     */
    companion object {
        /**
         * All instances built with any Context share this one file name, so they read and write
         * the same values.
         */
        private const val PREFERENCES_NAME = "io.fenteno.preferences"

        private const val KEY_LAST_APP_SESSION_AT = "ply_last_app_session_at"
        private const val KEY_NUMBER_OF_APP_SESSIONS = "ply_number_of_app_sessions"
        private const val KEY_CONSECUTIVE_DAYS_OPENED = "ply_consecutive_days_opened"
        private const val KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED = "ply_number_of_presentations_displayed"
        private const val KEY_LAST_PRESENTATION_DISPLAYED = "ply_last_presentation_displayed"
        private const val KEY_LAST_PRESENTATION_DISPLAYED_AT = "ply_last_presentation_displayed_at"
        private const val KEY_NUMBER_OF_PRESENTATIONS_DISMISSED = "ply_number_of_presentation_dismissed"
        private const val KEY_LAST_PRESENTATION_DISMISSED = "ply_last_presentation_dismissed"
        private const val KEY_LAST_PRESENTATION_CONVERTED = "ply_last_presentation_converted"
        private const val KEY_LAST_PLACEMENT_CONVERTED = "ply_last_placement_converted"
        private const val KEY_LAST_PLACEMENT_DISPLAYED = "ply_last_placement_displayed"
        private const val KEY_HAS_ACTIVE_SUBSCRIPTION = "ply_has_active_subscription"
        private const val KEY_ACTIVE_SUBSCRIPTION_PLAN = "ply_active_subscription_plan"
        private const val KEY_ACTIVE_SUBSCRIPTION_OFFER = "ply_active_subscription_promotional_offer"
        private const val KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE = "ply_active_subscription_offer_type"
        private const val KEY_ACTIVE_SUBSCRIPTION_STATUS = "ply_active_subscription_status"
        private const val KEY_ACTIVE_SUBSCRIPTION_STARTED_AT = "ply_active_subscription_started_at"
        private const val KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT = "ply_active_subscription_next_renewal_at"
        private const val KEY_HAS_NON_CONSUMABLE = "ply_has_non_consumable"
        private const val KEY_HAS_EXPIRED_SUBSCRIPTION = "ply_has_expired_subscription"
        private const val KEY_CURRENT_APP_SESSION_AT = "ply_current_app_session_at"
        private const val KEY_LAST_PRESENTATION_DISMISSED_AT = "ply_last_presentation_dismissed_at"
    }
}
