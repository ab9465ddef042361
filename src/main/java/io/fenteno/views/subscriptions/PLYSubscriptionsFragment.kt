/*
 * Shows the signed-in user's subscriptions as a list with a header row, or a restore button and an
 * empty label when there are none. reload() fetches the subscriptions, refills the Adapter's list
 * with one Header followed by one Item per subscription, and switches those views on or off.
 * Tapping an item stores it in PLYSubscriptionsController.data and then swaps in
 * PLYSubscriptionDetailFragment, which gets no arguments here. Reloads run on first view creation
 * when the back stack is empty, on back stack changes that leave entries, and after a restoration
 * completes.
 */
package io.fenteno.views.subscriptions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlinx.coroutines.launch

class PLYSubscriptionsFragment : PLYPurchaseFragment() {

    /**
     * Makes SubscriptionListViewed fire once per fragment instance, on the first reload that
     * finishes while the fragment is attached.
     */
    private var eventSend = false
    /**
     * The adapter is created lazily and kept for the fragment's lifetime, so its list survives
     * view recreation; each click is routed to onSubscriptionClicked.
     */
    private val adapter : Adapter by lazy {
        Adapter {
            onSubscriptionClicked(it)
        }
    }

    /**
     * Reloads only while at least one back stack entry remains, so a change that empties the stack
     * triggers nothing here; it also does nothing when the fragment is not added.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        if (isAdded && parentFragmentManager.backStackEntryCount > 0) lifecycleScope.launch { reload() }
    }

    internal fun onSubscriptionClicked(data: PLYSubscriptionData) {
        // This must be set before the transaction, because the detail fragment is built without
        // arguments and this field is what carries the chosen subscription.
        PLYSubscriptionsController.data = data
        // The four animations cover enter, exit, pop enter and pop exit; adding to the back stack
        // lets back navigation return to this list.
        parentFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.ply_slide_from_right, R.anim.ply_slide_out_to_left,
            R.anim.ply_slide_from_left, R.anim.ply_slide_out_to_right
        ).addToBackStack(null).replace(R.id.detailFragment, PLYSubscriptionDetailFragment(), "Detail").commit()
    }

    /**
     * A completed restore may add subscriptions, so the list is reloaded; every other state is
     * left to the parent class.
     */
    override fun observeState(state: State) {
        when (state) {
            is State.RestorationComplete -> {
                lifecycleScope.launch {
                    reload()
                }
            }
            else -> super.observeState(state)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is added here and removed in onDetach, so it only runs while this fragment
        // is attached to parentFragmentManager.
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDetach() {
        super.onDetach()
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.ply_fragment_subscriptions, container, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        view.findViewById<Toolbar>(R.id.toolbar).apply {

            title = requireContext().plyString(R.string.ply_subscriptions_title)
            navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ply_ic_arrow_back_black)
            setNavigationOnClickListener {
                close()
            }
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@PLYSubscriptionsFragment.adapter
        }

        view.findViewById<View>(R.id.buttonRestore).setOnClickListener {
            PLYEventManager.newEvent(PLYEvent.RestoreStarted())
            PLYManager.restorePurchases(false)
        }

        view.findViewById<View>(R.id.toolbar).setOnApplyWindowInsetsListener { v, insets ->
            (v.layoutParams as ConstraintLayout.LayoutParams).topMargin = insets.systemWindowInsetTop
            v.layoutParams = v.layoutParams
            insets
        }
        // Gives the list a bottom margin equal to the bottom system inset, so its last rows are
        // not covered.
        view.findViewById<View>(R.id.recyclerView).setOnApplyWindowInsetsListener { v, insets ->
            (v.layoutParams as ConstraintLayout.LayoutParams).bottomMargin = insets.systemWindowInsetBottom
            v.layoutParams = v.layoutParams
            insets
        }

        // Loads the list on the first view creation; when back stack entries exist,
        // backStackListener handles reloading instead.
        if (parentFragmentManager.backStackEntryCount == 0) lifecycleScope.launch {
            reload()
        }
    }

    internal suspend fun reload() {
        val subscriptions = Fenteno.userSubscriptions()
        // The fetch can suspend past detachment, and requireContext or requireView would throw
        // after that.
        if (!isAdded) return

        if(subscriptions.isNotEmpty()){

            // For example, two subscriptions give three rows: the header at position 0 and items
            // at positions 1 and 2.
            val temp = mutableListOf<List>(
                List.Header(requireContext().plyString(R.string.ply_subscriptions_active_group_title))
            )
            temp.addAll(subscriptions.map { List.Item(it) })

            adapter.list.clear()
            adapter.list.addAll(temp)
            // The whole list is replaced, so a full refresh is used instead of item-level
            // notifications.
            adapter.notifyDataSetChanged()

            requireView().findViewById<View>(R.id.buttonRestore).visibility = View.GONE
            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.GONE
        }
        else {
            // Clearing the list removes stale rows from an earlier load before the empty state is
            // shown.
            adapter.list.clear()
            adapter.notifyDataSetChanged()
            requireView().findViewById<View>(R.id.buttonRestore).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.VISIBLE
        }

        if(!eventSend){
            PLYEventManager.newEvent(PLYEvent.SubscriptionListViewed())
            eventSend = true
        }
    }

    /**
     * Left empty, so the parent's hideProgress calls have no effect on this screen.
     */
    override fun hideProgress() {
    }

    /**
     * Pops this screen's back stack entry if there is one; otherwise the activity handles back.
     */
    fun close() {
        if(parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        }
        else {
            activity?.onBackPressed()
        }
    }

    /**
     * reload() mutates list directly and then notifies, so list must only change on the main
     * thread, followed by a notify call.
     */
    class Adapter(val list : MutableList<List> = mutableListOf(),private val callback : (PLYSubscriptionData) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = list.size

        // 0 for headers, 1 for subscription items
        override fun getItemViewType(position: Int): Int {
            return when(list[position]) {
                is List.Header -> 0
                else -> 1
            }
        }

        /**
         * The casts rely on getItemViewType: view type 0 always yields a HolderHeader for a
         * Header, and any other type yields a HolderItem for an Item.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if(holder is HolderItem) {
                val item = list[i] as List.Item
                holder.bind(item.item)
                // The listener is set again on every bind, so a recycled holder reports the item
                // it currently shows.
                holder.itemView.setOnClickListener {
                    callback(item.item)
                }
            }
            else if(holder is HolderHeader) {
                holder.bind((list[i] as List.Header).title)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                0 -> {
                    HolderHeader(LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list_header, parent, false))
                }
                else -> HolderItem(LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list, parent, false))
            }
        }
    }


    /**
     * bind casts itemView to TextView, so the header layout's root view must be a TextView.
     */
    class HolderHeader(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(title : String) {
            (itemView as TextView).text = title
        }
    }

    class HolderItem(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(data : PLYSubscriptionData) {

            itemView.findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
            itemView.findViewById<TextView>(R.id.subscriptionDescription).text = data.plan.name

            // cancelledAt is checked first, so a cancelled subscription that also has
            // nextRenewalAt shows the cancel pattern; with neither set, the label is empty. Both
            // patterns are filled with the same renewDate.
            val renewDate = data.data.getFormattedRenewalDate(itemView.context)
            itemView.findViewById<TextView>(R.id.subscriptionRenewDate).text = when {
                data.data.cancelledAt != null -> String.format(itemView.context.plyString(R.string.ply_subscription_cancel_pattern), renewDate)
                data.data.nextRenewalAt != null -> String.format(itemView.context.plyString(R.string.ply_subscription_renew_pattern), renewDate)
                else -> ""
            }

            itemView.findViewById<ImageView>(R.id.subscriptionImage).apply {
                // The request targets this ImageView and is queued on the shared loader in
                // PLYManager, with the product icon's URL as its data.
                PLYManager.coilImageLoader.enqueue(
                    ImageRequest.Builder(context)
                        .data(data.product.icon?.url)
                        .target(this).build())
            }
        }
    }

    /**
     * Row model for the adapter: Header maps to view type 0 and Item maps to view type 1.
     */
    sealed class List {

        class Header(val title : String) : List()

        class Item(val item : PLYSubscriptionData) : List()
    }
}
