/*
 * Shows the details of one current subscription and lets the user switch to another renewing plan
 * of the same product. onViewCreated reads the shared subscription from PLYSubscriptionsController
 * and draws the header with displayInfos and the plan list with displayOptions. It also wires the
 * cancel button to open a cancellation fragment. Tapping a plan row stores it in currentView and
 * planToPurchase, shows that row's spinner and starts purchase. observeState then toggles the
 * row's progress and shows an alert, after which updateSubscription reloads the user's
 * subscriptions and redraws both sections.
 */
package io.fenteno.views.subscriptions

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.PLYPurchaseFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PLYSubscriptionDetailFragment : PLYPurchaseFragment() {

    /**
     * Assigned in onViewCreated; displayInfos, displayOptions and the click handlers all read it,
     * so none of them may run before that assignment.
     */
    lateinit var data: PLYSubscriptionData
    /**
     * The plan row whose purchase is in progress; displayPurchaseProgress and hideProgress act
     * only on this row and do nothing while it is null.
     */
    var currentView: View? = null
    private val buttonCancelSubscription: TextView by lazy {
        requireView().findViewById(R.id.buttonCancelSubscription)
    }
    private val layoutOptions: ViewGroup by lazy {
        requireView().findViewById(R.id.layoutOptions)
    }
    /**
     * Remembered so that updateSubscription can find the refreshed subscription for the plan just
     * bought.
     */
    private var planToPurchase: PLYPlan?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ply_fragment_subscription_detail, container, false)

        return view
    }

    override fun onDetach() {
        currentView = null

        super.onDetach()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Without controller data this returns before super.onViewCreated and before any wiring,
        // leaving an empty layout and data uninitialised.
        val data = PLYSubscriptionsController.data ?: return

        this.data = data
        super.onViewCreated(view, savedInstanceState)
        // Prevent clicking on views in the background
        view.setOnTouchListener { _, _ -> true }
        PLYEventManager.newEvent(PLYEvent.SubscriptionDetailsViewed(this.data.product.vendorId))
        // Pads the scroll content by the system bar insets so its top and bottom are not drawn
        // under them.
        view.findViewById<ScrollView>(R.id.scrollContent).setOnApplyWindowInsetsListener { layout, insets ->
            val top = insets.systemWindowInsetTop
            val bottom = insets.systemWindowInsetBottom

            (layout as? ScrollView)?.setPaddingRelative(0, top, 0, bottom)

            insets
        }
        displayInfos()
        displayOptions()

        buttonCancelSubscription.setOnClickListener {
            PLYEventManager.newEvent(PLYEvent.SubscriptionCancelTapped(this.data.plan.vendorId))
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.ply_slide_from_bottom,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    R.anim.ply_slide_out_bottom
                )
                .addToBackStack(null)
                .replace(R.id.cancellationFragment, PLYSubscriptionCancellationFragment().apply {
                    // Passes this fragment's data rather than the controller's, so after a plan
                    // change the cancellation screen gets the refreshed subscription.
                    arguments = bundleOf("data" to this@PLYSubscriptionDetailFragment.data )
                }, "Cancellation")
                .commit()
        }

    }


    private fun displayInfos() {
        val data = data

        requireView().findViewById<View>(R.id.subscriptionArrow).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
        requireView().findViewById<TextView>(R.id.subscriptionDescription).text = data.plan.name

        val date = data.data.getFormattedRenewalDate(requireContext())
        // cancelledAt is checked first, so a cancelled subscription shows the cancel pattern even
        // if a renewal date exists; with neither field set the text is empty.
        requireView().findViewById<TextView>(R.id.subscriptionRenewDate).text = when {
            this.data.data.cancelledAt != null -> {
                String.format(
                    requireContext().plyString(
                        R.string.ply_subscription_cancel_pattern
                    ), date
                )
            }
            this.data.data.nextRenewalAt != null -> {
                String.format(
                    requireContext().plyString(
                        R.string.ply_subscription_renew_pattern
                    ), date
                )
            }
            else -> ""
        }

        val imageView: ImageView = requireView().findViewById(R.id.subscriptionImage)
        val request = ImageRequest.Builder(imageView.context)
            .data(data.product.icon?.url)
            .target(imageView)
            .build()
        PLYManager.coilImageLoader.enqueue(request)

    }

    private fun displayOptions() {
        // Cleared first because updateSubscription calls this again, and rows would otherwise be
        // duplicated.
        layoutOptions.removeAllViews()
        // Only renewing subscriptions with a store product are listed; hidden plans (isVisible
        // false) are dropped unless they are the current plan, and a null isVisible counts as
        // visible.
        data.product.plans.filter { it.type == DistributionType.RENEWING_SUBSCRIPTION && it.storeProduct != null }.filter { it.isVisible != false || it.id == data.plan.id }.forEach { plan ->

            val itemView: View = LayoutInflater.from(requireContext()).inflate(R.layout.ply_item_subscription_option, layoutOptions, false)

            itemView.findViewById<TextView>(R.id.optionTitle).text = plan.name
            itemView.findViewById<TextView>(R.id.optionPrice).text = plan.localizedFullPrice()

            // The current plan needs both the same id and the same base plan; it gets the check
            // mark and no click listener, so it cannot be re-bought.
            if (data.plan.id == plan.id && data.plan.sameBasePlan(plan.basePlanId)) {
                itemView.findViewById<View>(R.id.optionCheck).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.optionCheck).visibility = View.GONE

                itemView.setOnClickListener {
                    // displayPurchaseProgress disables the row, so repeated taps during a purchase
                    // are ignored.
                    if (itemView.isEnabled) {
                        // A null level counts as 0. For example, level 2 against a current level
                        // of 1 gives UPGRADE, and two null levels give CROSSGRADE.
                        val type  = when {
                            (plan.level?:0) > (data.plan.level?:0) -> "UPGRADE"
                            (plan.level?:0) < (data.plan.level?:0) -> "DOWNGRADE"
                            else -> "CROSSGRADE"
                        }
                        PLYEventManager.newEvent(PLYEvent.SubscriptionPlanTapped(plan.vendorId, type))
                        currentView = itemView
                        planToPurchase = plan
                        displayPurchaseProgress()
                        // The callback given to purchase restores the row through hideProgress.
                        purchase(plan) {
                            hideProgress()
                        }
                    }
                }
            }

            layoutOptions.addView(itemView)

        }

    }

    private fun displayPurchaseProgress() {
        currentView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.INVISIBLE
        currentView?.isEnabled = false
    }

    private fun updateSubscription(): Job {
        return lifecycleScope.launch {
            val previousSubscriptions = Fenteno.userSubscriptions()
            // If no returned subscription matches the purchased plan, data keeps the old
            // subscription and both sections are redrawn from it.
            previousSubscriptions.find {
                it.plan.id == planToPurchase?.id && it.plan.sameBasePlan(planToPurchase?.basePlanId)
            }?.let {
                data = it
            }
            displayInfos()
            displayOptions()
        }
    }

    override fun hideProgress() {
        currentView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.VISIBLE
        currentView?.isEnabled = true
    }

    override fun observeState(state: State) {
        if (state is State.ValidatePurchase) {
            displayPurchaseProgress()
        }else if (state is State.PurchaseComplete) {

            // An alert needs an attached fragment, so a completed purchase shows nothing once it
            // is detached.
            if (!isAdded) return

            // The success alert differs by whether a vendor user id is stored.
            val message: PLYAlertMessage = if (PLYManager.storage.vendorUserId != null) {
                PLYAlertMessage.InAppSuccess
            } else {
                PLYAlertMessage.InAppSuccessUnauthentified
            }
            hideProgress()
            displayAlert(message) {
                updateSubscription()
            }


        } else if (state is State.PurchaseDeferred) {
            // The event is sent before the isAdded check, so it is recorded even when no alert can
            // be shown.
            PLYEventManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId, null))
            // A detached fragment has no context for the alert, so the change is not shown.
            if (!isAdded) return
            // The date comes from the subscription as it was before the change, because
            // updateSubscription runs only after the alert.
            val date = data.data.getFormattedRenewalDate(requireContext())

            val alertMessage = PLYAlertMessage.InAppOptionChangedSuccess(date)
            displayAlert(alertMessage) {
                if (isAdded) updateSubscription()
            }
            hideProgress()
        } else {
            // Every other state is left to the base purchase fragment.
            super.observeState(state)
        }
    }
}
