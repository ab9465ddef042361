/*
 * Picks one purchase-related screen from the intent extras: a queued deep link, a presentation
 * looked up by placement, or one looked up by presentation id. If nothing can be shown, the
 * activity finishes. Callers build the intent with newIntent, which turns a Properties into extras
 * that onCreate reads back under the same keys. Deep-link screens come from PLYDeeplinkManager's
 * shared waiting list, and each link is removed when it is matched. Presentation views come from
 * Fenteno.presentationView, and their close callback ends the activity.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.ext.PLYDeepLink
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.Fenteno
import io.fenteno.views.subscriptions.PLYSubscriptionCancellationView
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment

class PLYActivity: AppCompatActivity() {

    companion object {
        /**
         * The extras come only from Properties.toBundle, so any key renamed there must also be
         * renamed in onCreate.
         */
        fun newIntent(context: Context, properties: Properties): Intent {
            return Intent(context, PLYActivity::class.java).apply {
                putExtras(properties.toBundle())
            }
        }
    }

    class Properties(
        private val type: PLYUIViewType? = null,
        private val presentationId: String? = null,
        private val placementId: String? = null,
        private val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        private val backgroundColor: String? = null,
        private val progressColor: String? = null
    ) {
        /**
         * displayMode is stored by enum name so onCreate can rebuild it with valueOf. type is
         * stored as the enum value itself, which onCreate reads back with getSerializable. Null
         * fields are stored as null entries.
         */
        fun toBundle(): Bundle = bundleOf(
            "type" to this.type,
            "presentationId" to this.presentationId,
            "placementId" to this.placementId,
            "displayMode" to this.displayMode.name,
            "backgroundColor" to this.backgroundColor,
            "progressColor" to this.progressColor
        )

        /**
         * Compares the same six fields that hashCode mixes, so equal Properties always give equal
         * hashes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Properties) return false

            if (type != other.type) return false
            if (presentationId != other.presentationId) return false
            if (placementId != other.placementId) return false
            if (displayMode != other.displayMode) return false
            if (backgroundColor != other.backgroundColor) return false
            if (progressColor != other.progressColor) return false

            return true
        }

        /**
         * Each step multiplies the running value by 31 before adding the next field, with 0
         * standing in for a null field. This makes the result depend on the order of the fields,
         * not just on their values.
         */
        override fun hashCode(): Int {
            var result = type?.hashCode() ?: 0
            result = 31 * result + (presentationId?.hashCode() ?: 0)
            result = 31 * result + (placementId?.hashCode() ?: 0)
            result = 31 * result + displayMode.hashCode()
            result = 31 * result + (backgroundColor?.hashCode() ?: 0)
            result = 31 * result + (progressColor?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Properties(type=$type, presentationId=$presentationId, placementId=$placementId, displayMode=$displayMode, backgroundColor=$backgroundColor, progressColor=$progressColor)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ply_activity)
        val viewType = intent.extras?.getSerializable("type") as PLYUIViewType?
        val presentationId = intent.extras?.getString("presentationId")
        val placementId = intent.extras?.getString("placementId")
        // A missing extra falls back to "DEFAULT". A name that is not a constant of the enum makes
        // valueOf throw, so this key must only hold names written by toBundle.
        val displayModeString = intent.extras?.getString("displayMode")?:"DEFAULT"
        val displayMode = PLYPresentationDisplayMode.valueOf(displayModeString)
        val backgroundColor = intent.extras?.getString("backgroundColor")
        val progressColor = intent.extras?.getString("progressColor")

        // The first match wins: a view type beats placementId, and placementId beats
        // presentationId. For example, placementId "a" with presentationId "b" opens the placement
        // only. Empty strings count as absent.
        when {
            viewType != null -> openDeeplink(viewType)
            !placementId.isNullOrEmpty() -> openPresentation(placementId = placementId, displayMode = displayMode, backgroundColor = backgroundColor,progressColor = progressColor)
            !presentationId.isNullOrEmpty() -> openPresentation(presentationId = presentationId, displayMode = displayMode, backgroundColor = backgroundColor,progressColor = progressColor)
            else -> supportFinishAfterTransition()
        }
    }

    /**
     * Adds the fragment into the plyFragment container from the layout set in onCreate, under the
     * tag "PLYFragment".
     */
    private fun displayFragment(fragment: Fragment) =
        supportFragmentManager.beginTransaction()
            .add(R.id.plyFragment, fragment, "PLYFragment")
            .commit()

    private fun openDeeplink(type: PLYUIViewType) {
        // Takes the first queued link whose subtype matches the requested view type. If no link
        // matches, the run block finishes the activity and returns from openDeeplink.
        val link = PLYDeeplinkManager.waitingList.firstOrNull {
            when(type) {
                PLYUIViewType.PRESENTATION -> it is PLYDeepLink.Presentation
                PLYUIViewType.SUBSCRIPTION_LIST -> it is PLYDeepLink.Subscriptions
                PLYUIViewType.CANCELLATION_PAGE -> it is PLYDeepLink.CancellationSurvey
            }
        } ?: run {
            supportFinishAfterTransition()
            return
        }
        // The link is removed before it is shown, so a later launch with the same type takes the
        // next queued link instead.
        PLYDeeplinkManager.waitingList.remove(link)
        when(link) {
            is PLYDeepLink.Presentation -> {
                // Unlike openPresentation, this path forwards product and plan ids from the link
                // and sets no colors.
                val view = Fenteno.presentationView(context = this,
                    properties = PLYPresentationViewProperties(
                        placementId = link.placementId,
                        presentationId = link.presentationId,
                        productId = link.productId,
                        planId = link.planId,
                        onClose = { supportFinishAfterTransition() }
                    ),
                    displayMode = link.displayMode
                )
                if (view != null) setContentView(view) else supportFinishAfterTransition()
            }
            is PLYDeepLink.CancellationSurvey -> {
                // Replaces the whole content view, dropping the layout that the subscriptions
                // branch relies on for its fragment.
                setContentView(PLYSubscriptionCancellationView(context = this, productVendorId = link.productVendorId))
            }
            is PLYDeepLink.Subscriptions -> {
                displayFragment(PLYSubscriptionsFragment())
            }
            // Nothing to show for a billing update
            is PLYDeepLink.UpdateBilling -> supportFinishAfterTransition()
        }
    }

    private fun openPresentation(
        placementId: String? = null,
        presentationId: String? = null,
        displayMode: PLYPresentationDisplayMode,
        backgroundColor: String? = null,
        progressColor: String? = null
    ) {
        // The colors are passed through unchanged, and either id may be null because onCreate
        // supplies only one of them.
        val view = Fenteno.presentationView(
            this@PLYActivity,
            PLYPresentationViewProperties(
                placementId = placementId,
                presentationId = presentationId,
                onClose = {
                    supportFinishAfterTransition()
                },
                backgroundColor = backgroundColor,
                progressColor = progressColor
            ),
            displayMode = displayMode
        )
        if(view != null) {
            setContentView(view)
        } else {
            supportFinishAfterTransition()
        }
    }
}
