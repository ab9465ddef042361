/*
 * Base fragment for purchase screens that checks a plan against the user's subscriptions before
 * buying, asks for confirmation when a matching subscription came from another store, and turns
 * purchase states into alerts, events and calls to the subclass's hideProgress. onStart waits for
 * PLYStoreManager.readyToPurchase before observing Fenteno.purchaseStateLiveData, so observeState
 * only runs once that call returns. Alerts go to Fenteno.uiListener when one is set; otherwise
 * displayMessage builds a native AlertDialog.
 */
package io.fenteno.views

import android.app.AlertDialog
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class PLYPurchaseFragment : Fragment() {

    /**
     * Implemented by subclasses; called after error and completion states, and also just before an
     * alert is forwarded to uiListener.
     */
    abstract fun hideProgress()

    /****************************
     *
     * ALERT
     *
     ****************************/
    fun confirmPurchase(oldStore: String?, plan: PLYPlan, oncancel: (() -> Unit)? = null) {
        AlertDialog.Builder(requireActivity())
            .setTitle(requireContext().plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(
                String.format(
                    requireContext().plyString(R.string.ply_modal_change_plan_different_store_content),
                    oldStore
                )
            )
            .setPositiveButton(requireContext().plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                PLYPresentationViewController.planToBuy = plan
                // The plan is stored on PLYPresentationViewController before purchasing, in the
                // same order as the direct path in purchase.
                PLYManager.purchase(requireActivity(), plan)
                dialog.dismiss()
            }.setNegativeButton(requireContext().plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                oncancel?.invoke()
                dialog.dismiss()
            }
            .create().show()
    }

    protected fun displayAlert(alert: PLYAlertMessage, callback: (() -> Unit)? = null) {
        // When the fragment is not added or not visible the alert is dropped and the callback is
        // never invoked.
        if(this.isAdded && this.isVisible) {
            // With a uiListener set, the callback is not invoked here; the listener owns how the
            // alert is shown.
            if (Fenteno.uiListener != null) {
                hideProgress()
                Fenteno.uiListener?.onAlert(alert)
            } else {
                val title = requireContext().plyString(alert.titleKey)
                // A non-null contentMessage takes precedence over the contentKey string resource.
                val message = alert.contentMessage ?: requireContext().plyString(alert.contentKey)
                val button = requireContext().plyString(alert.buttonKey)

                displayMessage(title, message, button) { callback?.invoke() }
            }
        }
    }

    protected fun displayMessage(title: String?, message: String?, button: String?, callback: (() -> Unit?)? = null) {
        if(isAdded) {
            val alertDialog = AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
            // A null button label falls back to the platform OK string.
            val textButton = button ?: requireContext().plyString(android.R.string.ok)
            // The dialog is made non-cancelable below, so this button is the only way to close it
            // and the callback runs on that close.
            alertDialog.setPositiveButton(textButton) { dialog, _ ->
                callback?.invoke()
                dialog.dismiss()
            }
                .setCancelable(false)
            alertDialog.create().show()
        }
    }

    /***
     * Default behaviour observeState
     */
    @CallSuper
    internal open fun observeState(state: State) {
        // Error handling: a null error shows nothing, PaymentCancelled only logs a
        // PurchaseCancelled event, ProductNotFound and every other error show an InAppError alert.
        if (state is State.Error) {
            // In-App Error
            if (state.error != null && state.error != PLYError.PaymentCancelled && state.error != PLYError.ProductNotFound) {
                displayAlert(
                    PLYAlertMessage.InAppError(state.error)
                )
            }
            if (state.error == PLYError.PaymentCancelled) {
                PLYEventManager.newEvent(
                    PLYEvent.PurchaseCancelled()
                )
            }
            if (state.error == PLYError.ProductNotFound) {
                displayAlert(
                    PLYAlertMessage.InAppError(state.error)
                )
            }
            // Runs for every Error state, whether or not uiListener is set.
            hideProgress()
        } else {
            // Purchase unified
            when (state) {
                is State.ConsumedError -> {
                    val error = PLYError.ValidationFailed()
                    error.message = state.message
                    displayAlert(PLYAlertMessage.InAppError(error))
                    // With uiListener set, displayAlert already called hideProgress (when the
                    // fragment was visible), so it is only called here in the dialog case.
                    if (Fenteno.uiListener == null) {
                        hideProgress()
                    }
                }
                is State.AlreadyPurchased -> {
                    hideProgress()
                }
                is State.RestorationFailed -> {
                    // Returns early while detached, because the alert path uses requireContext.
                    if(!this.isAdded) {
                        return
                    }
                    // Silent restoration failures show no alert and leave the progress indicator
                    // untouched.
                    if (!state.isSilent) {
                        displayAlert(
                            PLYAlertMessage.InAppRestorationError(state.error)
                        )
                        if (Fenteno.uiListener == null) {
                            hideProgress()
                        }
                    }
                }
                is State.RestorationNoProducts -> {
                    displayAlert(
                        PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)
                    )
                    if (Fenteno.uiListener == null) {
                        hideProgress()
                    }
                }
                is State.PurchaseFailed -> {
                    if(!this.isAdded) {
                        return
                    }
                    // Logs a StoreProductFetchFailed event with the error message, then falls
                    // through to the same alert as other purchase failures.
                    if(state.error == PLYError.StoreProductNotAvailable) { // log purchase error
                        PLYEventManager.newEvent(
                            PLYEvent.StoreProductFetchFailed((state.error as PLYError.StoreProductNotAvailable).message)
                        )
                    }
                    displayAlert(PLYAlertMessage.InAppError(state.error))
                    if (Fenteno.uiListener == null) {
                        hideProgress()
                    }
                }

                is State.PurchaseComplete -> {
                    hideProgress()
                }
                else -> {}
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart can run again after onStop; each run launches a new readyToPurchase call and
        // adds another observer.
        lifecycleScope.launch {
            PLYStoreManager.readyToPurchase()
            Fenteno.purchaseStateLiveData.observe(viewLifecycleOwner) { state ->
                observeState(state)
            }
        }
    }

    /***
     * Try to purchase a plan
     * if plan already purchased then we display error
     * if the user has a subscription through a different store, we display a warning message
     */
    protected fun purchase(plan: PLYPlan, onCancelled: (() -> Unit)? = null): Job = lifecycleScope.launch {
        // Remote subscriptions are tried first; any exception falls back to the locally stored
        // active subscriptions.
        val userSubscriptions = try {
            PLYManager.getInternalUserSubscriptions()
        } catch (e: Exception) {
            PLYActiveSubscriptionsStorage.subscriptions()
        }

        val pricingProduct = PLYManager.productForPlan(plan)
        // Matches on product id only, so a subscription to another plan of the same product counts
        // here.
        val purchasedPlan = userSubscriptions?.firstOrNull { subscription ->
            subscription.product.id == pricingProduct?.id
        }

        // Matches the exact plan: same store product id and same base plan.
        val purchasedPlanSpecifically = userSubscriptions?.firstOrNull { subscription ->
            subscription.plan.store_product_id == plan.store_product_id && subscription.plan.sameBasePlan(plan.basePlanId)
        }

        // The exact-plan match wins and shows AlreadyPremium without purchasing; a same-product
        // match from a store other than the current one asks for confirmation; anything else
        // purchases directly.
        if (purchasedPlanSpecifically != null) {
            PLYLogger.d("Plan already purchased ${purchasedPlanSpecifically.plan.vendorId}")
            displayAlert(
                PLYAlertMessage.InAppError(PLYError.AlreadyPremium)
            )
        } else if ( purchasedPlan?.data?.storeType != null && purchasedPlan.data?.storeType != PLYStoreManager.getStoreType() ) {
            // The store's display name fills the format argument of the confirmation message.
            val oldStore = purchasedPlan.data?.storeType?.displayName
            confirmPurchase(oldStore, plan, onCancelled)
        } else {
            PLYPresentationViewController.planToBuy = plan
            PLYManager.purchase(requireActivity(), plan)
        }
    }
}
