/*
 * Runs the checks before a purchase: it warns that the plan is already owned, asks for
 * confirmation when the matching subscription came from another store, or starts the purchase on
 * the host activity. Subscriptions are looked up first. Each outcome is either emitted on _state
 * or handed to purchase.
 */
package io.fenteno.views.presentation

import android.app.Activity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.PLYActiveSubscriptionsStorage

internal suspend fun PLYPresentationViewModel.preparePurchaseChecks(
    plan: PLYPlan,
    promoOffer: PLYPromoOffer?,
    onCancelled: (() -> Unit)?,
    activity: Activity?
) {
    // Falls back to the locally stored subscriptions when fetching them fails
    val subscriptions = try { PLYManager.getInternalUserSubscriptions() }
        catch(_: Throwable) { PLYActiveSubscriptionsStorage.subscriptions() }
    val currentProduct = PLYManager.productForPlan(plan)
    val subscription = subscriptions?.firstOrNull { it.product.id == currentProduct?.id }
    // Matches on both the store product id and the base plan, unlike the product-id lookup above.
    val alreadyPurchasedPlan = subscriptions?.firstOrNull {
        it.plan.store_product_id == plan.store_product_id && it.plan.sameBasePlan(plan.basePlanId)
    }
    when {
        // With a promo offer set, an owned plan skips this alert and falls through to the later
        // checks. The alert's block hides progress.
        alreadyPurchasedPlan != null && promoOffer == null -> {
            PLYLogger.d("Plan already purchased ${alreadyPurchasedPlan.plan.vendorId}")
            _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.AlreadyPremium), block = { hideProgress() }))
            return
        }
        // Compares store types by reference (!==). A mismatch emits a confirmation request instead
        // of purchasing.
        subscription?.data?.storeType != null && subscription.data.storeType !== PLYStoreManager.getStoreType() -> {
            _state.emit(
                PresentationViewState.ConfirmPurchase(subscription.data.storeType.displayName, plan, promoOffer, onCancelled)
            )
        }
        else -> {
            // With no activity, nothing is purchased and only an error is logged.
            activity?.let { activity ->
                purchase(activity, plan, promoOffer)
            } ?: run {
                PLYLogger.e("No activity found as host of Fenteno paywall view")
            }
        }
    }
}
