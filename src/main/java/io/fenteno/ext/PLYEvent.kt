/*
 * Models analytics events as a sealed hierarchy in which each subclass fixes an event name and
 * builds a PLYEventProperties snapshot when it is constructed. Properties come in three layers
 * from the companion builders. defaultProperties adds session and install data,
 * defaultPaymentProperties adds the current presentation and screen timing, and
 * defaultPaywallProperties also adds the plan list, selected plan, carousels and language. Each
 * subclass picks one layer and overrides fields with copy. The companion holds shared mutable
 * state that is read only at construction, so it must be set before an event is created, and later
 * changes do not alter an event already built.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYEventProperties
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYEventPropertyPlan
import io.fenteno.models.PLYEventPropertySubscription
import io.fenteno.models.PLYPlan
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.toEpoch
import io.fenteno.views.toISO8601
import java.util.UUID

/**
 * Every subclass computes properties eagerly in its initializer rather than on access, so the
 * snapshot reflects the companion state at the moment the object is created.
 */
@ExcludeGenerated
sealed class PLYEvent {

    /**
     * Unlike the other events, this one takes the presentation as an argument instead of relying
     * on the companion presentation field.
     */
    @ExcludeGenerated
    class PresentationLoaded(requestDuration: Long?, networkInformation: Map<String, Long>?, presentation: PLYPresentation) : PLYEvent() {
        override val name: String = "PRESENTATION_LOADED"
        /**
         * defaultPaywallProperties fills the presentation fields from the companion presentation,
         * and this copy replaces them with the argument's values. presentationType is not
         * replaced, so it still comes from the companion field, which may be another presentation
         * or null.
         */
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            displayedPresentation = presentation.id,
            isFallbackPresentation = presentation.type == PLYPresentationType.FALLBACK,
            placementId = presentation.placementId,
            audienceId = presentation.audienceId,
            abTestId = presentation.abTestId,
            abTestVariantId = presentation.abTestVariantId,
            paywallRequestDurationInMs = requestDuration,
            networkInformation = networkInformation,
        )
    }

    @ExcludeGenerated
    class PresentationSelected(selected: String, previous: String?): PLYEvent() {
        override val name: String = "PRESENTATION_SELECTED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            selectedPresentation = selected,
            previousSelectedPresentation = previous,
        )
    }

    @ExcludeGenerated
    class PlanSelected(previous: String?): PLYEvent() {
        override val name: String = "PLAN_SELECTED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            previousSelectedPlan = previous
        )
    }

    @ExcludeGenerated
    class PresentationOpened(selected: String): PLYEvent() {
        override val name: String = "PRESENTATION_OPENED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            selectedPresentation = selected
        )
    }

    @ExcludeGenerated
    class PlacementOpened(selected: String): PLYEvent() {
        override val name: String = "PLACEMENT_OPENED"
        /**
         * The placementId that the paywall layer took from the companion presentation is replaced
         * by the argument.
         */
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            placementId = selected
        )
    }

    @ExcludeGenerated
    class SubscriptionListViewed: PLYEvent() {
        override val name: String = "SUBSCRIPTIONS_LIST_VIEWED"
        /**
         * A null from storage becomes an empty list before listFrom, so runningSubscriptions is
         * still built from an input rather than skipped.
         */
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            runningSubscriptions = PLYEventPropertySubscription
                .listFrom(PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList())
        )
    }

    @ExcludeGenerated
    class SubscriptionContentUsed: PLYEvent() {
        override val name: String = "SUBSCRIPTION_CONTENT_USED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class UserLoggedOut(userVendorId: String?): PLYEvent() {
        override val name: String = "USER_LOGGED_OUT"
        /**
         * Both ids are captured at construction. anonymousUserId is whatever Fenteno holds at that
         * moment, even if it changes right after the logout.
         */
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            userId = userVendorId,
            anonymousUserId = Fenteno.anonymousUserId
        )
    }

    @ExcludeGenerated
    class InAppDeferred(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "IN_APP_DEFERRED"
        /**
         * Uses the payment layer, so the plan list, selected plan and carousels are absent, and
         * plan and promoOffer identify the purchase instead.
         */
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class DeepLinkOpened(source: String): PLYEvent() {
        override val name: String = "DEEPLINK_OPENED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            deeplinkIdentifier = source
        )
    }

    @ExcludeGenerated
    class UserLoggedIn(userVendorId: String?): PLYEvent() {
        override val name: String = "USER_LOGGED_IN"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            userId = userVendorId,
            anonymousUserId = Fenteno.anonymousUserId
        )
    }

    @ExcludeGenerated
    class InAppRestored(plan: String?): PLYEvent() {
        override val name: String = "IN_APP_RESTORED"
        /**
         * Uses the bare layer, so no presentation fields are attached even when the companion has
         * a presentation set.
         */
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            plan = plan,
        )
    }

    @ExcludeGenerated
    class RestoreSucceeded(plan: String?): PLYEvent() {
        override val name: String = "RESTORE_SUCCEEDED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            plan = plan,
        )
    }

    @ExcludeGenerated
    class SubscriptionDetailsViewed(product: String): PLYEvent() {
        override val name: String = "SUBSCRIPTION_DETAILS_VIEWED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            selectedProduct = product,
            runningSubscriptions = PLYEventPropertySubscription
                .listFrom(PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList())
        )
    }

    @ExcludeGenerated
    class SubscriptionCancelTapped(plan: String?): PLYEvent() {
        override val name: String = "SUBSCRIPTION_CANCEL_TAPPED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            plan = plan,
            runningSubscriptions = PLYEventPropertySubscription
                .listFrom(PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList())
        )
    }

    @ExcludeGenerated
    class SubscriptionPlanTapped(plan: String?, changeType: String? = null): PLYEvent() {
        override val name: String = "SUBSCRIPTION_PLAN_TAPPED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            plan = plan,
            planChangeType = changeType,
            runningSubscriptions = PLYEventPropertySubscription
                .listFrom(PLYActiveSubscriptionsStorage.subscriptions() ?: emptyList())
        )
    }

    @ExcludeGenerated
    class InAppPurchaseFailed(val error: PLYError?, plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "IN_APP_PURCHASE_FAILED"
        /**
         * errorMessage is null both when no error is given and when the error carries no message.
         */
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            errorMessage = error?.message,
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class ReceiptFailed(val error: PLYError, plan: String?): PLYEvent() {
        override val name: String = "RECEIPT_FAILED"
        /**
         * error is non-null here, unlike in InAppPurchaseFailed, so the only null case for
         * errorMessage is a null message.
         */
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            errorMessage = error.message,
            plan = plan,
        )
    }

    @ExcludeGenerated
    class InAppNotAvailable(val error: Exception): PLYEvent() {
        override val name: String = "IN_APP_NOT_AVAILABLE"
        /**
         * Any Exception is accepted, and a null message leaves errorMessage null.
         */
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            errorMessage = error.message,
        )
    }

    @ExcludeGenerated
    class RestoreFailed(val error: PLYError? = null, plan: String?): PLYEvent() {
        override val name: String = "RESTORE_FAILED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            errorMessage = error?.message,
            plan = plan
        )
    }

    @ExcludeGenerated
    class StoreProductFetchFailed(message: String?): PLYEvent() {
        override val name: String = "STORE_PRODUCT_FETCH_FAILED"
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            errorMessage = message
        )
    }

    @ExcludeGenerated
    class PurchaseCancelledByApp(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "PURCHASE_CANCELLED_BY_APP"
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer
        )
    }

    @ExcludeGenerated
    class CarouselSlideSwiped(previousSlide: Int): PLYEvent() {
        override val name: String = "CAROUSEL_SLIDE_SWIPED"
        /**
         * Only the first shared carousel is reported, copied with previousSlide set. With
         * carousels [c1, c2] and previousSlide 2, the event carries [c1 with previousSlide = 2].
         * With no carousels the result is an empty list, not the null that
         * defaultPaywallProperties gives for an empty list.
         */
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            carousels = listOfNotNull(
                carousels.firstOrNull()?.copy(
                    previousSlide = previousSlide
                )
            )
        )
    }

    @ExcludeGenerated
    class LinkOpened(url: String): PLYEvent() {
        override val name: String = "LINK_OPENED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            linkIdentifier = url
        )
    }

    @ExcludeGenerated
    class PresentationViewed(requestDuration: Long?): PLYEvent() {
        override val name: String = "PRESENTATION_VIEWED"
        /**
         * Only the request duration is set, and networkInformation stays at the layer's default,
         * unlike PresentationLoaded.
         */
        override val properties: PLYEventProperties = defaultPaywallProperties(this).copy(
            paywallRequestDurationInMs = requestDuration
        )
    }

    /**
     * This event and the following ones up to AppInstalled take no arguments and differ only in
     * their name and in whether they use the paywall layer or the bare layer.
     */
    @ExcludeGenerated
    class LoginTapped: PLYEvent() {
        override val name: String = "LOGIN_TAPPED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    @ExcludeGenerated
    class PresentationClosed: PLYEvent() {
        override val name: String = "PRESENTATION_CLOSED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    @ExcludeGenerated
    class PromocodeTapped: PLYEvent() {
        override val name: String = "PROMO_CODE_TAPPED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    @ExcludeGenerated
    class SubscriptionsTransferred: PLYEvent() {
        override val name: String = "SUBSCRIPTIONS_TRANSFERRED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class RestoreStarted: PLYEvent() {
        override val name: String = "RESTORE_STARTED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class RestoreTapped: PLYEvent() {
        override val name: String = "RESTORE_TAPPED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    @ExcludeGenerated
    class PurchaseTapped: PLYEvent() {
        override val name: String = "PURCHASE_TAPPED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    @ExcludeGenerated
    class PurchaseCancelled: PLYEvent() {
        override val name: String = "PURCHASE_CANCELLED"
        override val properties: PLYEventProperties = defaultPaywallProperties(this)
    }

    /**
     * App lifecycle events use the bare layer and so carry session and install data only, with no
     * presentation or plans.
     */
    @ExcludeGenerated
    class AppInstalled: PLYEvent() {
        override val name: String = "APP_INSTALLED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class AppUpdated: PLYEvent() {
        override val name: String = "APP_UPDATED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class AppStarted: PLYEvent() {
        override val name: String = "APP_STARTED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class AppConfigured: PLYEvent() {
        override val name: String = "APP_CONFIGURED"
        override val properties: PLYEventProperties = defaultProperties(this)
    }

    @ExcludeGenerated
    class InAppPurchasing(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "IN_APP_PURCHASING"
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class InAppPurchased(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "IN_APP_PURCHASED"
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class ReceiptCreated(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "RECEIPT_CREATED"
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class ReceiptValidated(plan: String?, promoOffer: String?): PLYEvent() {
        override val name: String = "RECEIPT_VALIDATED"
        override val properties: PLYEventProperties = defaultPaymentProperties(this).copy(
            plan = plan,
            promoOffer = promoOffer,
        )
    }

    @ExcludeGenerated
    class CancellationReasonPublished(cancellationReasonId: String, message: String, plan: String?): PLYEvent() {
        override val name: String = "CANCELLATION_REASON_PUBLISHED"
        /**
         * The free-text message is stored as cancellationReason next to its id, and plan may be
         * null.
         */
        override val properties: PLYEventProperties = defaultProperties(this).copy(
            cancellationReasonId = cancellationReasonId,
            cancellationReason = message,
            plan = plan
        )
    }

    /**
     * State in the companion is shared by every event and is read without synchronization. Each
     * builder reads it at the moment an event is constructed.
     */
    companion object {
        var fromDeeplink: Boolean = false
        /**
         * Read by defaultPaymentProperties to fill the presentation fields. While it is null those
         * fields stay null and isFallbackPresentation is false.
         */
        var presentation: PLYPresentation? = null
        /**
         * Copied as-is into every payment-layer and paywall-layer event.
         */
        var contentId: String? = null
        /**
         * Shared by every event built afterwards. Setting it clears isDefault on the current
         * default plan and then sets it on the plan with the matching fentenoPlanId. Null only
         * clears, and an unknown id leaves no default.
         */
        var selectedPlan: String? = null
            set(value) {
                // The field is assigned before the list is updated, so selectedPlan already holds
                // the new id while the defaults are rewritten.
                field = value

                // Old plan is no longer selected
                purchasablePlans().find { it.isDefault }?.let {
                    // Replacing an entry means removing it and appending a copy, which moves it to
                    // the end. With [A default, B], setting "B" gives [B, A] after this step and
                    // [A, B default] after the next.
                    _purchasablePlans.apply {
                        remove(it)
                        add(it.copy(isDefault = false))
                    }
                }

                // New plan is selected
                purchasablePlans().find { it.fentenoPlanId == value }?.let {
                    _purchasablePlans.apply {
                        // Without this guard, a null value would mark as default any plan whose
                        // fentenoPlanId is null.
                        if (value != null) {
                            remove(it)
                            add(it.copy(isDefault = true))
                        }
                    }
                }
            }

        /**
         * This is the only mutable store of plans. It changes only through the companion functions
         * and the selectedPlan setter.
         */
        private val _purchasablePlans: MutableList<PLYEventPropertyPlan> = mutableListOf()
        /**
         * Returns a snapshot so callers can iterate while the companion removes and adds entries,
         * and they cannot mutate the list themselves.
         */
        fun purchasablePlans(): List<PLYEventPropertyPlan> = _purchasablePlans.toList()

        /**
         * store is passed through to fromPlan unchanged and may be null.
         */
        fun addPlan(plan: PLYPlan, store: String?) {
            // Deduplicated by vendorId against fentenoPlanId. The first add wins, and a repeat
            // is ignored without updating the stored plan.
            if (purchasablePlans().find { it.fentenoPlanId == plan.vendorId } != null) return
            _purchasablePlans.add(PLYEventPropertyPlan.fromPlan(plan, store))
        }

        fun clearPlans() {
            // Only the plans are cleared. selectedPlan and carousels keep their values, so a later
            // selection of a missing id leaves no default.
            _purchasablePlans.clear()
        }

        fun setDiscountPercentageReferentToPlan(plan: PLYPlan, referent: PLYPlan, percentage: String) {
            // The stored entry is found by comparing plan.id to fentenoPlanId. When nothing
            // matches, the call does nothing.
            purchasablePlans().find { it.fentenoPlanId == plan.id }?.let {
                _purchasablePlans.apply {
                    remove(it)
                    // The entry is replaced by a copy appended at the end, with the referent
                    // recorded by its vendorId. A repeated call overwrites the earlier percentage.
                    add(it.copy(discountReferent = referent.vendorId, discountPercentageComparisonToReferent = percentage))
                }
            }
        }

        fun setDiscountPriceReferentToPlan(plan: PLYPlan, referent: PLYPlan, price: Double) {
            // The lookup is the same as in the percentage variant, and here too a missing plan
            // leaves the list unchanged.
            purchasablePlans().find { it.fentenoPlanId == plan.id }?.let {
                _purchasablePlans.apply {
                    remove(it)
                    // Only the price comparison is set, so a percentage stored earlier on the same
                    // entry is kept alongside it.
                    add(it.copy(discountReferent = referent.vendorId, discountPriceComparisonToReferent = price))
                }
            }
        }

        /**
         * A public mutable list that callers fill directly. The paywall layer reports all of it,
         * and CarouselSlideSwiped reports only its first element.
         */
        val carousels: MutableList<PLYEventPropertyCarousel> = mutableListOf()

        /**
         * event.name is read while the subclass is still initializing. This works because each
         * subclass declares name before properties. sessionDuration is null when no session start
         * has been recorded.
         */
        fun defaultProperties(event: PLYEvent): PLYEventProperties =
            PLYEventProperties(
                eventName = event.name,
                sessionDuration = PLYSessionManager.sessionStartDate?.time?.intervalInSecondsSinceNow(),
                sessionCount = PLYSessionManager.numberOfAppSessions,
                appInstalledAt = PLYManager.storage.appInstalledAt,
                appInstalledAtMs = PLYManager.storage.appInstalledAt?.toEpoch(),
            )

        /**
         * Builds on the bare layer by adding the current presentation and screen timing, and the
         * paywall layer builds on this one in turn.
         */
        fun defaultPaymentProperties(event: PLYEvent): PLYEventProperties {
            val properties = defaultProperties(event)
            // displayedStartedAt is read once, so the ISO string, the milliseconds and the
            // duration all come from the same instant. All three are null when it is unset.
            val displayedAt = PLYSessionManager.displayedStartedAt
            // When presentation is null every presentation field is null except
            // isFallbackPresentation, which is false because null never equals FALLBACK.
            return properties.copy(
                contentId = contentId,
                displayedPresentation = presentation?.id,
                isFallbackPresentation = presentation?.type == PLYPresentationType.FALLBACK,
                presentationType = presentation?.type,
                placementId = presentation?.placementId,
                audienceId = presentation?.audienceId,
                abTestId = presentation?.abTestId,
                abTestVariantId = presentation?.abTestVariantId,
                screenDisplayedAt = displayedAt?.toISO8601(),
                screenDisplayedAtMs = displayedAt?.time,
                screenDuration = displayedAt?.time?.intervalInSecondsSinceNow(),
            )
        }

        /**
         * Uses the full stack of layers and is the only builder that adds plans, carousels and
         * language.
         */
        fun defaultPaywallProperties(event: PLYEvent): PLYEventProperties {
            val properties = defaultPaymentProperties(event)
            return properties.copy(
                purchasablePlans = purchasablePlans().takeIf { it.isNotEmpty() },
                selectedPlan = selectedPlan,
                carousels = carousels.takeIf { it.isNotEmpty() },
                language = PLYManager.locale.language
            )
        }
    }

    /**
     * A new random UUID per instance, so two events of the same type built together still have
     * different ids.
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * Each subclass must declare name before properties. Otherwise defaultProperties would read
     * name before it is assigned and eventName would be null.
     */
    abstract val name: String
    abstract val properties: PLYEventProperties
}
