/*
 * Shows a TV screen that lists the user's active subscriptions in a focus-driven vertical grid,
 * with a detail pane that follows the focused row. reload fetches subscriptions in a coroutine and
 * fills the adapter's list in place with a header plus one item per subscription. When nothing
 * comes back, it shows an empty label and a focusable restore button instead. Focusing a row calls
 * onSubscriptionSelected to fill the pane, and clicking a row stores it in
 * PLYSubscriptionsController.data before opening the detail activity. The list reloads on first
 * view creation with an empty back stack, after a restoration completes, and whenever the back
 * stack settles at one entry.
 */
package io.fenteno.views.subscriptions.tv

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.px
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import kotlinx.coroutines.launch

class PLYSubscriptionsTvFragment : PLYPurchaseFragment() {

    /**
     * Rows of the grid: reload puts one Header at index 0, followed by the Items; getItemViewType
     * maps Header to 0 and every other row to 1.
     */
    sealed class List {
        class Header(val title: String) : List()
        class Item(val item: PLYSubscriptionData) : List()
    }

    class HolderItem(view: View): RecyclerView.ViewHolder(view) {

        fun bind(data: PLYSubscriptionData) {
            itemView.apply {
                // Rows must be focusable for D-pad navigation, because focus, not touch, drives
                // selection in the adapter.
                this.isFocusable = true
                this.isFocusableInTouchMode = true
                findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
            }
        }
    }

    class HolderHeader(view: View): RecyclerView.ViewHolder(view) {

        fun bind(title: String) {
            itemView.apply {
                // The header layout's root view must be a TextView, or this cast throws.
                this as TextView
                text = title
            }
        }
    }

    /**
     * reload clears and refills list in place, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    class Adapter(val list: MutableList<List> = mutableListOf(),
                  private val callbackSelected: (PLYSubscriptionData) -> Unit,
                  private val callbackClick: (PLYSubscriptionData) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            return when (list[position]) {
                is List.Header -> 0
                else -> 1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list_header_tv, parent, false)
                HolderHeader(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list_tv, parent, false)
                HolderItem(view)
            }
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            when(holder) {
                is HolderItem -> {
                    // The cast holds only while view type 1 comes from List.Item rows, which the
                    // else branch of getItemViewType assumes.
                    val item = (list[i] as List.Item).item
                    holder.bind(item)
                    holder.itemView.setOnClickListener {
                        callbackClick(item)
                    }
                    // Gaining focus highlights the row with a white background, black text, a 5%
                    // scale-up and the elevation from 8.px(), then reports the item as selected;
                    // losing focus reverses each of these.
                    holder.itemView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                        when (hasFocus) {
                            true -> {
                                holder.itemView.apply {
                                    this.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                                    this.findViewById<TextView>(R.id.subscriptionTitle).setTextColor(Color.BLACK)
                                    this.animate()
                                            .scaleX(1.05f)
                                            .scaleY(1.05f)
                                            .start()
                                    this.elevation = 8.px().toFloat()
                                    callbackSelected(item)
                                }
                            }
                            false -> {
                                holder.itemView.apply {
                                    this.background = null
                                    this.findViewById<TextView>(R.id.subscriptionTitle).setTextColor(ResourcesCompat.getColor(context.resources, R.color.ply_white_tv, null))
                                    this.animate().scaleX(1f).scaleY(1f).start()
                                    this.elevation = 0f
                                }
                            }
                        }
                    }
                    // Index 1 is the first Item because reload puts the Header at index 0, so the
                    // first subscription takes focus when it is bound.
                    if (i == 1) {
                        holder.itemView.requestFocus()
                    }
                }
                is HolderHeader -> {
                    holder.bind((list[i] as List.Header).title)
                }
            }
        }
    }

    /**
     * Built on first access in onViewCreated, with callbacks that route back into this fragment.
     */
    private val adapter: Adapter by lazy {
        Adapter(
                callbackSelected = { onSubscriptionSelected(it) },
                callbackClick = { onSubscriptionClicked(it) }
        )
    }

    internal fun onSubscriptionClicked(data: PLYSubscriptionData) {
        // The detail activity reads the selection from this shared field, so it must be set before
        // startActivity.
        PLYSubscriptionsController.data = data
        startActivity(PLYSubscriptionsActivity.newIntent(requireContext(), 0))
    }

    internal fun onSubscriptionSelected(data: PLYSubscriptionData) {
        // cancelledAt wins over nextRenewalAt, and both format the same renewal date; a
        // subscription with both set shows the cancel pattern, and one with neither gets empty
        // text.
        view?.findViewById<TextView>(R.id.subscriptionDescription)?.text = data.plan.name
        val expirationDate = data.data.getFormattedRenewalDate(requireContext())
        view?.findViewById<TextView>(R.id.subscriptionRenewDate)?.text = when {
            data.data.cancelledAt != null -> String.format(requireContext().plyString(R.string.ply_subscription_cancel_pattern), expirationDate )
            data.data.nextRenewalAt != null -> String.format(requireContext().plyString(R.string.ply_subscription_renew_pattern), expirationDate)
            else -> ""
        }

        view?.let {
            // The icon loads asynchronously through the shared Coil loader straight into the image
            // view, and a missing icon passes null data to the request.
            it.findViewById<ImageView>(R.id.imageSubscription)?.let { imageView ->
                PLYManager.coilImageLoader.enqueue(
                    ImageRequest.Builder(imageView.context)
                        .data(data.product.icon?.url)
                        .target(imageView)
                        .build()
                )
            }
        }
    }

    /**
     * Pops one entry when the parent back stack has any; otherwise it hands off to the activity's
     * back handling.
     */
    fun close() {
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }

    /**
     * Reloads when the back stack settles at exactly one entry, for example after popping from two
     * entries back to one, so changes made on a pushed screen show up. isAdded skips the reload
     * once the fragment is gone.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        if (isAdded && parentFragmentManager.backStackEntryCount == 1) {
            reload()
        }
    }
    /**
     * The listener is added on attach and removed on detach, so it never outlives the fragment's
     * attachment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDetach() {
        super.onDetach()
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.ply_fragment_tv_subscriptions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<VerticalGridView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<View>(R.id.buttonRestore).setOnClickListener {
            PLYEventManager.newEvent(PLYEvent.RestoreStarted())
            PLYManager.restorePurchases(false)
        }

        PLYEventManager.newEvent(PLYEvent.SubscriptionListViewed())
        // With an empty back stack this fragment loads now; otherwise loading is left to
        // backStackListener.
        if (parentFragmentManager.backStackEntryCount == 0) {
            reload()
        }
    }

    /**
     * Left empty so no progress hiding happens on this screen.
     */
    override fun hideProgress() {
        // nothing
    }

    override fun observeState(state: State) {
        when (state) {
            is State.RestorationComplete -> {
                reload()
            }
            else -> super.observeState(state)
        }
    }

    private fun reload() = lifecycleScope.launch {
        val subscriptions = Fenteno.userSubscriptions()
        // The suspending fetch can outlast the fragment, and returning here keeps requireView and
        // requireContext from throwing after detach.
        if (!isAdded) return@launch
        val buttonRestore = requireView().findViewById<View>(R.id.buttonRestore)
        when {
            subscriptions.isNotEmpty() -> {
                val list = mutableListOf<List>()
                val title = requireContext().plyString(R.string.ply_subscriptions_active_group_title)
                list.add(List.Header(title))
                list.addAll(subscriptions.map { List.Item(it) })

                adapter.list.clear()
                adapter.list.addAll(list)
                adapter.notifyDataSetChanged()

                // Fills the pane with the first subscription before any row gains focus.
                subscriptions.firstOrNull()?.let {
                    onSubscriptionSelected(it)
                }
                // The restore button is hidden and made unfocusable so the D-pad cannot land on an
                // invisible control.
                buttonRestore.visibility = View.GONE
                buttonRestore.isFocusable = false
                buttonRestore.isFocusableInTouchMode = false
                requireView().findViewById<View>(R.id.emptyLabel).visibility = View.GONE
            }
            else -> {
                // An empty result clears the rows, shows the empty label and moves focus to the
                // restore button, the only target left.
                adapter.list.clear()
                adapter.notifyDataSetChanged()
                buttonRestore.visibility = View.VISIBLE
                buttonRestore.isFocusable = true
                buttonRestore.isFocusableInTouchMode = true
                buttonRestore.requestFocus()
                requireView().findViewById<View>(R.id.emptyLabel).visibility = View.VISIBLE
            }
        }
    }
}
