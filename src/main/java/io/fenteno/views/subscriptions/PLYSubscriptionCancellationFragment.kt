/*
 * Shows a cancellation survey for a product and sends the chosen reason into the store's
 * cancellation flow. onViewCreated takes product, plan and subscription from
 * PLYSubscriptionsController.data, or, when that is null, loads the product from the
 * productVendorId argument. It passes them to displayContent, which binds seven reason views.
 * cancelSubscription publishes the picked reason as an event, then either warns about a different
 * store or opens the cancellation page.
 */
package io.fenteno.views.subscriptions

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import kotlinx.coroutines.launch

internal class PLYSubscriptionCancellationFragment : Fragment() {

    /**
     * The event is published before the store check, so it is recorded even when the user only
     * gets the different-store dialog.
     */
    private fun cancelSubscription(product: PLYProduct, plan: PLYPlan?, subscription: PLYSubscription?, reasonText: String, reasonId: String) {

        PLYEventManager.newEvent(PLYEvent.CancellationReasonPublished(
            reasonId,
            reasonText,
            plan?.vendorId
        ))

        // A null subscription or null storeType counts as same-store and opens the cancellation
        // page. Only a known, different store type shows the dialog, with that type formatted into
        // the message.
        if (subscription?.storeType != null && subscription.storeType != PLYStoreManager.getStoreType()) {
            AlertDialog.Builder(requireActivity())
                .setTitle(requireContext().plyString(R.string.ply_modal_change_plan_different_store_title))
                .setMessage(String.format(requireContext().plyString(R.string.ply_modal_change_plan_different_store_content), subscription.storeType))
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        } else {
            // plan is null here when the product came from the argument rather than the
            // controller.
            PLYStoreManager.openCancellationPage(requireActivity(),
                plan
            )
        }
    }

    private fun displayContent(root: View, product: PLYProduct, plan: PLYPlan?, subscription: PLYSubscription?) {

        root.findViewById<ImageView>(R.id.image).run {
             // The request targets this ImageView, so the icon is set on it once the shared loader
             // finishes.
             PLYManager.coilImageLoader.enqueue(ImageRequest.Builder(context).data(product.icon?.url).target(this).build())
         }

        val reason1TextView = root.findViewById<TextView>(R.id.reason1)
        val reason2TextView = root.findViewById<TextView>(R.id.reason2)
        val reason3TextView = root.findViewById<TextView>(R.id.reason3)
        val reason4TextView = root.findViewById<TextView>(R.id.reason4)
        val reason5TextView = root.findViewById<TextView>(R.id.reason5)
        val reason6TextView = root.findViewById<TextView>(R.id.reason6)
        val reason7TextView = root.findViewById<TextView>(R.id.reason7)

        // Each reason sends its shown text plus a fixed id, so the event carries both the wording
        // and a stable key. For example, reason 1 sends ply_cancel_survey_reason_1.
        reason1TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason1TextView.text.toString(), "ply_cancel_survey_reason_1")
        }

        reason2TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason2TextView.text.toString(), "ply_cancel_survey_reason_2")
        }

        reason3TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason3TextView.text.toString(), "ply_cancel_survey_reason_3")
        }

        reason4TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason4TextView.text.toString(), "ply_cancel_survey_reason_4")
        }

        reason5TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason5TextView.text.toString(), "ply_cancel_survey_reason_5")
        }

        reason6TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason6TextView.text.toString(), "ply_cancel_survey_reason_6")
        }

        reason7TextView.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason7TextView.text.toString(), "ply_cancel_survey_reason_7")
        }
    }

    fun close() {
        // With back stack entries, the top one is popped. With none, the host activity's back
        // handling runs, and nothing happens if there is no activity.
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ply_fragment_subscription_cancellation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Controller data takes priority and is the only source of plan and subscription.
        val data = PLYSubscriptionsController.data
        if (data == null) {
            // Without controller data, load the product from the vendor id passed in arguments
            arguments?.getString("productVendorId").apply {
                if (this != null) {
                    // lifecycleScope cancels the load if the fragment's lifecycle is destroyed
                    // first. Inside, this is the vendor id string, then the loaded product.
                    lifecycleScope.launch {
                        Fenteno.product(this@apply).apply {
                            if (this == null) {
                                close()
                            } else {
                                // With null plan and subscription, cancelSubscription skips the
                                // store dialog, and the event has no plan vendor id.
                                displayContent(view, this, null, null)
                            }
                        }
                    }
                } else {
                    close()
                }
            }
        } else {
            displayContent(view, data.product, data.plan, data.data)
        }
    }
}
