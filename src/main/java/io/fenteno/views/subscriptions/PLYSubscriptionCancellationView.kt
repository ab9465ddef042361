/*
 * Shows a cancellation survey with seven reason rows for a subscription or product. Construction
 * inflates the layout, then a coroutine in fentenoScope picks the data to show and wires each row.
 * A tap on a row logs the chosen reason. It then either warns that the subscription belongs to
 * another store or opens the store's cancellation page. The host context must be an Activity,
 * since both outcomes cast it and any other context throws ClassCastException.
 */
package io.fenteno.views.subscriptions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.request.ImageRequest
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import kotlinx.coroutines.launch

/**
 * productVendorId is only consulted when PLYSubscriptionsController has no data; without either
 * source, no row gets a listener.
 */
internal class PLYSubscriptionCancellationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val productVendorId: String? = null
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Bound once in init right after inflation; displayContent looks the same views up again into
     * locals.
     */
    private lateinit var reason1: TextView
    private lateinit var reason2: TextView
    private lateinit var reason3: TextView
    private lateinit var reason4: TextView
    private lateinit var reason5: TextView
    private lateinit var reason6: TextView
    private lateinit var reason7: TextView

    /**
     * The product argument is accepted but only plan and subscription shape what happens here.
     */
    private fun cancelSubscription(
        product: PLYProduct?,
        plan: PLYPlan?,
        subscription: PLYSubscription?,
        reason: String,
        reasonId: String
    ) {
        // The reason is published before the store check, so it is recorded even when the user
        // only sees the different-store dialog; the plan id is null on the product-only path.
        PLYEventManager.newEvent(
            PLYEvent.CancellationReasonPublished(
                reasonId,
                reason,
                plan?.vendorId
            )
        )
        // A null storeType counts as the current store and falls through to the cancellation page;
        // a subscription from another store gets a dialog whose message is formatted with that
        // store type.
        if (subscription?.storeType != null && subscription.storeType != PLYStoreManager.getStoreType()) {
            AlertDialog.Builder(context as Activity)
                .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
                .setMessage(
                    context.plyString(R.string.ply_modal_change_plan_different_store_content).format(
                        subscription.storeType
                    )
                )
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } else {
            // On the product-only path both plan and subscription are null here.
            PLYStoreManager.openCancellationPage(context as Activity, plan)
        }
    }

    init {
        // Attaching to this with attachToRoot true puts the layout's children inside this view,
        // which the findViewById calls below depend on.
        LayoutInflater.from(context)
            .inflate(R.layout.ply_fragment_subscription_cancellation, this, true)

        reason1 = findViewById(R.id.reason1)
        reason2 = findViewById(R.id.reason2)
        reason3 = findViewById(R.id.reason3)
        reason4 = findViewById(R.id.reason4)
        reason5 = findViewById(R.id.reason5)
        reason6 = findViewById(R.id.reason6)
        reason7 = findViewById(R.id.reason7)

        // Listeners are attached only once this coroutine runs, so taps arriving earlier do
        // nothing.
        fentenoScope.launch {
            val data = PLYSubscriptionsController.data

            val product = productVendorId?.let { id ->
                Fenteno.product(id)
            }

            // Controller data takes priority, so productVendorId is looked up but ignored whenever
            // data exists.
            if (data != null) {
                displayContent(
                    product = data.product,
                    plan = data.plan,
                    subscription = data.data
                )
            } else if (product != null) {
                displayContent(
                    product = product,
                    plan = null,
                    subscription = null
                )
            }
        }
    }

    private fun displayContent(product: PLYProduct, plan: PLYPlan?, subscription: PLYSubscription?) {
        val imageView = findViewById<ImageView>(R.id.image)
        // A product without an icon passes a null url to the request.
        val imageUrl = product.icon?.url
        val imageRequest = ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .build()

        PLYManager.coilImageLoader.enqueue(imageRequest)

        val reason1 = findViewById<TextView>(R.id.reason1)
        val reason2 = findViewById<TextView>(R.id.reason2)
        val reason3 = findViewById<TextView>(R.id.reason3)
        val reason4 = findViewById<TextView>(R.id.reason4)
        val reason5 = findViewById<TextView>(R.id.reason5)
        val reason6 = findViewById<TextView>(R.id.reason6)
        val reason7 = findViewById<TextView>(R.id.reason7)

        // The displayed, possibly localized text is sent as the reason, alongside a fixed id that
        // stays the same across languages.
        reason1.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason1.text.toString(), "ply_cancel_survey_reason_1")
        }
        reason2.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason2.text.toString(), "ply_cancel_survey_reason_2")
        }
        reason3.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason3.text.toString(), "ply_cancel_survey_reason_3")
        }
        reason4.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason4.text.toString(), "ply_cancel_survey_reason_4")
        }
        reason5.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason5.text.toString(), "ply_cancel_survey_reason_5")
        }
        reason6.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason6.text.toString(), "ply_cancel_survey_reason_6")
        }
        reason7.setOnClickListener {
            cancelSubscription(product, plan, subscription, reason7.text.toString(), "ply_cancel_survey_reason_7")
        }
    }
}
