/*
 * Runs a TV cancellation survey: a vertical grid lists seven localized reasons, and picking one
 * publishes a cancellation-reason event and reveals an explanation block whose OK button finishes
 * the activity. onViewCreated loads the subscription data from PLYSubscriptionsController, fills
 * the adapter and moves D-pad focus to the first row. ReasonAdapter sends each picked row back
 * through its callback as a (displayed text, resource-name code) pair. onClick then hands that
 * pair, plus the stored plan, to cancelSubscription.
 */
package io.fenteno.views.subscriptions.tv

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.px
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PLYSubscriptionCancellationTvFragment: Fragment() {

    /**
     * Created lazily on first use in onViewCreated. Its callback forwards each chosen pair to
     * onClick.
     */
    private val adapter: ReasonAdapter by lazy {
        ReasonAdapter {
            onClick(it)
        }
    }

    /**
     * Assigned in onViewCreated before the adapter is attached, so a row click can only reach
     * onClick once this is set.
     */
    private lateinit var data: PLYSubscriptionData

    /**
     * Resolved through requireView, so the first access must come after onCreateView has returned
     * a view.
     */
    private val recyclerView : VerticalGridView by lazy {
        requireView().findViewById(R.id.recyclerView)
    }

    /**
     * First publishes the event, then switches the screen into its confirmation state. On the
     * Amazon store the title, content and button texts are swapped before the block is shown.
     */
    private fun cancelSubscription(product: PLYProduct?, plan: PLYPlan?, data: PLYSubscription?, reason: String, cancelCode: String) {
        // The resource-name code is sent as the reason, and the displayed text is sent as
        // message.
        PLYEventManager.newEvent(
            PLYEvent.CancellationReasonPublished(
                cancellationReasonId = cancelCode,
                message = reason,
                plan = plan?.vendorId)
        )

        // On the Amazon App Store, show the Amazon specific texts
        if (PLYStoreManager.getStoreType() == StoreType.AMAZON_APP_STORE) {
            // The safe calls mean a missing view or id is skipped rather than throwing.
            view?.findViewById<TextView>(R.id.buttonCancelTitle)?.text =
                requireActivity().plyString(R.string.ply_unsubscribe_amazon_title)

            view?.findViewById<TextView>(R.id.buttonCancelContent)?.text =
                requireActivity().plyString(R.string.ply_unsubscribe_amazon_content)

            view?.findViewById<TextView>(R.id.buttonOk)?.text =
                requireActivity().plyString(R.string.ply_unsubscribe_amazon_button)
        }

        // Configure views
        view?.findViewById<ViewGroup>(R.id.explainBlock)?.visibility = View.VISIBLE
        // Focus moves to OK, so the D-pad lands on the confirmation block's only action.
        view?.findViewById<TextView>(R.id.buttonOk)?.requestFocus()
        view?.findViewById<TextView>(R.id.buttonOk)?.setOnClickListener {
            // Finishes the whole hosting activity instead of popping only this fragment.
            requireActivity().supportFinishAfterTransition()
        }
    }

    /**
     * For example, tapping row 2 passes the text of ply_cancel_survey_reason_3 as the reason and
     * "ply_cancel_survey_reason_3" as the code.
     */
    private fun onClick(pair: Pair<String, String>) {
        cancelSubscription(
            product = data.product,
            plan = data.plan,
            data = data.data,
            reason = pair.first,
            cancelCode = pair.second
        )
    }

    /**
     * Pops the top entry of this fragment's manager when it has one. Otherwise it falls back to
     * the activity's back handling.
     */
    fun close() {
        // Pop the back stack if possible, otherwise go back in the activity
        if ( parentFragmentManager.backStackEntryCount > 0 ){
            parentFragmentManager.popBackStack()
        }
        else {
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ply_fragment_subscription_cancellation_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no controller data this returns before the adapter is attached, which leaves the
        // grid empty and data unassigned.
        PLYSubscriptionsController.data?.let { data = it } ?: return

        recyclerView.adapter = adapter

        // The order must match getCode: index i holds the text of ply_cancel_survey_reason_(i+1).
        adapter.list.addAll(
            listOf(
                getString(R.string.ply_cancel_survey_reason_1),
                getString(R.string.ply_cancel_survey_reason_2),
                getString(R.string.ply_cancel_survey_reason_3),
                getString(R.string.ply_cancel_survey_reason_4),
                getString(R.string.ply_cancel_survey_reason_5),
                getString(R.string.ply_cancel_survey_reason_6),
                getString(R.string.ply_cancel_survey_reason_7),
            )
        )

        // Needed because the adapter does not observe changes made directly to its list.
        adapter.notifyDataSetChanged()

        lifecycleScope.launch {
            // If row 0 is not laid out yet, findViewByPosition returns null and only the grid
            // itself gets focus.
            delay(500) // Waiting for the recyclerview to be loaded
            recyclerView.requestFocus()
            recyclerView.layoutManager?.findViewByPosition(0)?.requestFocus()
        }
    }

    class HolderReason(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(text: String) {
            itemView.isFocusable = true
            // Rows must be focusable for the focus listener's highlight to apply, including in
            // touch mode.
            itemView.isFocusableInTouchMode = true

            (itemView as TextView).text = text
        }
    }

    class ReasonAdapter(
        val list: MutableList<String> = mutableListOf(),
        private val callback: (Pair<String, String>) -> Unit,
    ) : RecyclerView.Adapter<HolderReason>() {

        lateinit var data : PLYSubscriptionData

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Maps a row position to its string resource name. Any position other than 0 to 5 yields
         * reason_7.
         */
        private fun getCode(position: Int): String {
            return when (position) {
                0 -> "ply_cancel_survey_reason_1"
                1 -> "ply_cancel_survey_reason_2"
                2 -> "ply_cancel_survey_reason_3"
                3 -> "ply_cancel_survey_reason_4"
                4 -> "ply_cancel_survey_reason_5"
                5 -> "ply_cancel_survey_reason_6"
                else -> "ply_cancel_survey_reason_7"
            }
        }

        override fun onBindViewHolder(holder: HolderReason, position: Int) {
            holder.bind(list[position])

            // Set again on every bind because holders are recycled. A focused row gets the white
            // selectable background, black text and 8 dp elevation, and losing focus undoes all
            // three.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    holder.itemView.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                    (holder.itemView as TextView).setTextColor(Color.BLACK)
                    holder.itemView.elevation = 8.px().toFloat()
                } else {
                    holder.itemView.background = null
                    (holder.itemView as TextView).setTextColor(
                        ResourcesCompat.getColor(
                            holder.itemView.resources, R.color.ply_white_tv, null
                        )
                    )
                    holder.itemView.elevation  = 0f
                }
            }

            holder.itemView.setOnClickListener {
                // The position is read at click time rather than taken from bind time, so the pair
                // follows the row if it has moved.
                callback(
                    Pair(
                        list[holder.bindingAdapterPosition] ,
                        getCode(holder.bindingAdapterPosition)
                    )
                )
            }

            // The delayed focus request in onViewCreated repeats this focus request for row 0.
            if ( position == 0 ) holder.itemView.requestFocus()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderReason {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ply_item_subscription_cancel_reason, parent, false)
            return HolderReason(view)
        }

    }

}
