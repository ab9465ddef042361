/*
 * Shows the user's current subscription on a TV screen and lets them switch to another renewing
 * plan or go to cancellation. onViewCreated takes the shared subscription from
 * PLYSubscriptionsController, fills the header and gives the data to DetailAdapter, and onResume
 * fills the adapter's plan list. Tapping a plan stores the tapped row in currentView, shows a
 * spinner over it and starts a purchase. observeState turns purchase states into alerts and then
 * reloads the user's subscriptions to refresh the list. The adapter's last row is a cancel button
 * that opens the subscriptions activity.
 */
package io.fenteno.views.subscriptions.tv

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import io.fenteno.R
import io.fenteno.common.isTV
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
import io.fenteno.views.px
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.subscriptions.PLYSubscriptionsController

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PLYSubscriptionDetailTvFragment: PLYPurchaseFragment() {

    /**
     * Set in onViewCreated and replaced by updateSubscription after a plan change. It stays
     * uninitialized when the controller has no data, which is why onResume checks isInitialized.
     */
    lateinit var data: PLYSubscriptionData
    /**
     * Lazy so the lookup runs only once a view exists. requireView throws if this is first read
     * before onCreateView or after the view is destroyed.
     */
    private val recyclerView by lazy {
        requireView().findViewById<VerticalGridView>(R.id.verticalGridView)
    }
    private val adapter: DetailAdapter by lazy {
        DetailAdapter(
            callbackCancel = { onCancel() },
            callbackClick = { onPlanClicked(it.first, it.second) }
        )
    }
    /**
     * Kept after a tap so updateSubscription can find the new subscription by this plan's id once
     * the purchase completes.
     */
    private var planToPurchase: PLYPlan? = null
    /**
     * The plan row being purchased. Progress display and hideProgress act only on this row and do
     * nothing while it is null.
     */
    var currentView: View? = null

    /**
     * Lists only renewing subscription plans that have a store product. A plan whose isVisible is
     * false is kept only if it is the current plan, so the user's own plan, with its check mark,
     * always appears. A null isVisible counts as visible.
     */
    private fun displayOptions() {
        adapter.list.clear()
        adapter.list.addAll(
            data.product.plans
                .filter { it.type == DistributionType.RENEWING_SUBSCRIPTION && it.storeProduct != null }
                .filter { it.isVisible != false || it.id == data.plan.id }
        )
        adapter.notifyDataSetChanged()

        // The delay gives the grid time to lay out the new rows. Before layout, findViewByPosition
        // returns null and no focus is requested.
        lifecycleScope.launch {
            delay(250)
            recyclerView.layoutManager?.findViewByPosition(0)?.requestFocus()
        }
    }

    private fun displayPurchaseProgress() {
        currentView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.INVISIBLE

        // While the row is disabled, taps are ignored because the adapter's click listener checks
        // isEnabled, which blocks a second purchase during a pending one.
        currentView?.isEnabled = false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Read before super.onViewCreated. Without controller data the method returns early, so
        // super, the header, the adapter and the view event are all skipped.
        data = PLYSubscriptionsController.data ?: return

        super.onViewCreated(view, savedInstanceState)

        // Prevent passing to the fragment behind
        view.setOnTouchListener { _, _ -> true }

        onSubscriptionSelected(data)

        view.requestFocus()

        adapter.data = data
        recyclerView.adapter = adapter

        PLYEventManager.newEvent(
            PLYEvent.SubscriptionDetailsViewed(
                product = data.product.vendorId
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        = inflater.inflate(R.layout.ply_fragment_tv_subscription_detail, container, false )

    override fun onResume() {
        super.onResume()
        // Guards against the early return in onViewCreated, where reading an unset lateinit
        // property would throw.
        if (::data.isInitialized) displayOptions()
    }

    /**
     * Undoes displayPurchaseProgress on the same stored row.
     */
    override fun hideProgress() {
        currentView?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.VISIBLE

        currentView?.isEnabled = true
    }

    override fun observeState(state: State) {
        // Progress is cleared for every state first, and only ValidatePurchase shows it again.
        hideProgress()

        when(state) {
            is State.ValidatePurchase -> {
                displayPurchaseProgress()
            }
            is State.PurchaseComplete -> {
                // displayAlert needs the fragment attached, so a completion that arrives after
                // detaching shows nothing and does not refresh.
                if (!isAdded) return

                displayAlert(
                    if (PLYManager.storage.vendorUserId != null)
                        PLYAlertMessage.InAppSuccess
                    else PLYAlertMessage.InAppSuccessUnauthentified
                ) {
                    updateSubscription()
                }
            }
            is State.PurchaseDeferred -> {
                // Logged before the isAdded check, so the event is sent even when no alert can be
                // shown.
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        plan = state.planVendorId,
                        promoOffer = null
                    )
                )

                if (!isAdded) return

                // The date comes from the subscription data held before the refresh, which still
                // describes the plan being replaced.
                val date = data.data.getFormattedRenewalDate(requireContext())
                displayAlert(
                    PLYAlertMessage.InAppOptionChangedSuccess(date)
                ) {
                    if (isAdded) {
                        updateSubscription()
                    }
                }
            }
            else -> super.observeState(state)
        }
    }

    override fun onDetach() {
        // Drops the tapped row so the fragment does not keep a view once it is detached.
        currentView = null
        super.onDetach()
    }

    private fun onSubscriptionSelected(
        subscription: PLYSubscriptionData
    ) {
        view?.findViewById<TextView>(R.id.subscriptionDescription)
            ?.text = subscription.plan.name

        val date = subscription.data.getFormattedRenewalDate(requireContext())

        view?.findViewById<TextView>(R.id.subscriptionRenewDate)?.let {
            it.text = when {
                // A cancellation takes priority: a subscription with both cancelledAt and
                // nextRenewalAt set shows the cancel pattern. With neither set, the text is blank.
                subscription.data.cancelledAt != null -> String.format(requireContext().plyString(R.string.ply_subscription_cancel_pattern), date)
                subscription.data.nextRenewalAt != null -> String.format(requireContext().plyString(R.string.ply_subscription_renew_pattern), date)
                else -> ""
            }
        }

        val imageView = view?.findViewById<ImageView>(R.id.imageSubscription)
        imageView?.apply {
            PLYManager.coilImageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(subscription.product.icon?.url)
                    .target(this)
                    .build()
            )
        }
    }

    private fun onCancel() {
        // On TV, this fragment's view stops taking focus before the cancel activity opens, so the
        // D-pad cannot land on these rows.
        if (isAdded && requireContext().isTV) {
            view?.isFocusable = false
            view?.isFocusableInTouchMode = false
            (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        PLYEventManager.newEvent(PLYEvent.SubscriptionCancelTapped(
            plan = data.plan.vendorId
        ))
        startActivity(PLYSubscriptionsActivity.newIntent(requireContext(), 1))
    }

    private fun onPlanClicked(plan: PLYPlan, view: View) {
        // A missing level counts as 0. For example, a current level of 2 and a tapped level of 3
        // give UPGRADE, and two null levels give CROSSGRADE.
        val controllerChange = when {
            (plan.level ?: 0) > (data.plan.level ?: 0) -> "UPGRADE"
            (plan.level ?: 0) < (data.plan.level ?: 0) -> "DOWNGRADE"
            else -> "CROSSGRADE"
        }

        PLYEventManager.newEvent(
            PLYEvent.SubscriptionPlanTapped(
                plan = plan.vendorId,
                changeType = controllerChange
            )
        )
        planToPurchase = plan
        currentView = view
        displayPurchaseProgress()
        // The lambda passed to purchase restores the row through hideProgress, using the
        // currentView set just above.
        purchase(plan) { hideProgress() }
    }

    /**
     * If no returned subscription matches planToPurchase's id, or no plan was tapped, data stays
     * as it was and the list is not redrawn.
     */
    private fun updateSubscription() = lifecycleScope.launch {
        data = Fenteno.userSubscriptions()
            .firstOrNull { it.plan.id == planToPurchase?.id }
            ?: return@launch

        adapter.data = data
        displayOptions()
    }

    /**
     * Has one plan row for each entry in list, plus one trailing cancel row, so it shows at least
     * the cancel button even when list is empty.
     */
    class DetailAdapter(
        val list: MutableList<PLYPlan> = mutableListOf(),
        private val callbackCancel: () -> Unit,
        private val callbackClick: (Pair<PLYPlan, View>) -> Unit
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Must be assigned before the first bind because HolderDetailItem.bind reads it. The
         * fragment sets it before attaching the adapter.
         */
        lateinit var data: PLYSubscriptionData

        /**
         * For a list of 3 plans, positions 0 to 2 are type 0 (plan) and position 3 is type 1
         * (cancel).
         */
        override fun getItemViewType(position: Int): Int = when(position) {
            list.size -> 1
            else -> 0
        }

        override fun getItemCount(): Int = list.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                1 -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.ply_item_subscription_button_cancel_tv, parent, false)
                    ButtonItem(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.ply_item_subscription_option_tv, parent, false)
                    HolderDetailItem(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HolderDetailItem) {
                // Safe to index here because plan holders are created only for positions below
                // list.size.
                val item = list[position]

                holder.bind(data, item)

                // Passes the row view so the fragment can show progress on it. A disabled row, one
                // already purchasing, does nothing.
                holder.itemView.setOnClickListener {
                    if (holder.itemView.isEnabled)
                        callbackClick(Pair(item, holder.itemView))
                }

                // A focused row gets a white background, black text, a 5% scale-up and raised
                // elevation. Losing focus restores the white text, normal size and flat elevation.
                holder.itemView.setOnFocusChangeListener { _, state ->
                    val view = holder.itemView
                    if (state) {
                        view.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                        view.findViewById<TextView>(R.id.optionTitle).setTextColor(Color.BLACK)
                        view.findViewById<TextView>(R.id.optionPrice).setTextColor(Color.BLACK)
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                        view.elevation = 8.px().toFloat()
                    } else {
                        view.background = null
                        view.findViewById<TextView>(R.id.optionTitle)
                            .setTextColor(ResourcesCompat.getColor(view.context.resources, R.color.ply_white_tv, null))
                        view.findViewById<TextView>(R.id.optionPrice)
                            .setTextColor(ResourcesCompat.getColor(view.context.resources, R.color.ply_white_tv, null))
                        view.animate().scaleX(1.0f).scaleY(1.0f).start()
                        view.elevation = 0f
                    }
                }

                // Gives the first plan focus as soon as it binds, alongside the delayed focus
                // request in displayOptions.
                if (position == 0) {
                    holder.itemView.requestFocus()
                }

            } else if (holder is ButtonItem) {

                holder.bind()

                holder.itemView.setOnFocusChangeListener { _, state ->
                    val view = holder.itemView
                    if (state) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                    } else {
                        view.animate().scaleX(1.0f).scaleY(1.0f).start()
                    }
                }
                // The button stops taking focus before calling back, so it cannot be focused or
                // triggered again while the activity opens.
                holder.itemView.setOnClickListener {
                    holder.itemView.isFocusable = false
                    holder.itemView.isFocusableInTouchMode = false
                    callbackCancel()
                }
            }
        }
    }

    class HolderDetailItem(view: View): RecyclerView.ViewHolder (view) {

        fun bind(data: PLYSubscriptionData, plan: PLYPlan) {
            // Rows are made focusable at bind time so D-pad navigation and the focus listeners
            // work on each recycled row.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true

            itemView.findViewById<TextView>(R.id.optionTitle).text = plan.name
            itemView.findViewById<TextView>(R.id.optionPrice).text = plan.localizedFullPrice()
            // The check mark appears only on the row whose plan id matches the current
            // subscription's plan.
            itemView.findViewById<ImageView>(R.id.optionCheck).visibility = if (data.plan.id == plan.id) {
                View.VISIBLE
            } else View.GONE
        }
    }

    class ButtonItem(view: View): RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }
    }
}
