/*
 * Turns incoming deep link URIs into queued PLYDeepLink requests and later shows them. handle
 * checks that the URI is meant for this library and strips the marker segment. It then picks a
 * builder from the first remaining segment, and that builder appends an entry to the shared
 * waitingList. openDeepLinks drains the queue once Fenteno.readyToOpenDeeplink is set. With a
 * Fenteno.uiListener each entry becomes a view handed to the listener; without one, each entry
 * starts PLYActivity or an external intent, and each opened entry emits a DeepLinkOpened event.
 */
package io.fenteno.ext

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup

import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.views.PLYActivity
import io.fenteno.views.subscriptions.PLYSubscriptionCancellationView

object PLYDeeplinkManager {

    /**
     * Pending deep links in arrival order; the builders below append to it and openDeepLinks
     * consumes it, so links parsed before the library is ready wait here.
     */
    internal val waitingList = mutableListOf<PLYDeepLink>()

    private fun cancellationSurvey(path: List<String>, deeplink: Uri): Boolean {
        // The product id is read only when the path has exactly two segments, e.g.
        // [cancellation_survey, p1] gives p1, while one or three segments give null.
        val productId: String? = if (path.size == 2) path.last() else null

        waitingList.add(
            PLYDeepLink.CancellationSurvey(
                productVendorId = productId,
                source = deeplink.toString()
            )
        )

        return true
    }

    private fun openDeeplinkActivity(deepLink: PLYDeepLink) {

        // Maps each entry to the screen PLYActivity should show; UpdateBilling gets null and takes
        // the external-intent branch below.
        val type: PLYUIViewType? = when(deepLink) {
            is PLYDeepLink.Presentation -> {
                PLYUIViewType.PRESENTATION
            }
            is PLYDeepLink.CancellationSurvey -> {
                PLYUIViewType.CANCELLATION_PAGE
            }
            is PLYDeepLink.Subscriptions -> {
                PLYUIViewType.SUBSCRIPTION_LIST
            }
            else -> null
        }
        // The open event is sent for every entry, whether or not anything is started afterwards.
        PLYEventManager.newEvent(
            PLYEvent.DeepLinkOpened(
                source = deepLink.source
            )
        )
        type?.let {
            // Set before the activity is started so the flag is already true while PLYActivity
            // runs.
            PLYEvent.fromDeeplink = true
            // Nothing is started when safeContext is null; FLAG_ACTIVITY_NEW_TASK is needed
            // because Android requires it when an activity is started from a context that is not
            // an Activity.
            PLYManager.safeContext?.startActivity(
                PLYActivity.newIntent(PLYManager.context,
                    PLYActivity.Properties(type = type))
                    .apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
            )
        } ?: run {
            when(deepLink) {
                is PLYDeepLink.UpdateBilling -> {
                    PLYManager.safeContext?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(deepLink.intentUrl)
                        ).apply {
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                    // Only the billing entry removes itself here, which is why openDeepLinks loops
                    // over a copy of waitingList on this path.
                    waitingList.remove(deepLink)
                }
                else -> {}
            }
        }
    }

    private fun placement(path: List<String>, deeplink: Uri): Boolean {
        return if(path.isNotEmpty()) {
            // Index 0 is the 'placements' keyword, so the id is the second segment; a missing id
            // still queues a presentation with a null placement.
            val placementId = path.getOrNull(1)

            waitingList.add(
                PLYDeepLink.Presentation(
                    placementId = placementId,
                    source = deeplink.toString()
                )
            )

            true
        } else {
            false
        }
    }

    private fun plan(path: List<String>, deeplink: Uri): Boolean {
        return if (path.isNotEmpty()) {
            // The second segment is the plan vendor id and the third an optional presentation id;
            // either may be null.
            val planVendorId = path.getOrNull(1)
            val presentationId = path.getOrNull(2)

            waitingList.add(
                PLYDeepLink.Presentation(
                    presentationId = presentationId,
                    planId = planVendorId,
                    source = deeplink.toString()
                )
            )

            true
        } else {
            false
        }
    }

    /**
     * Shared by 'presentations' and 'presentations_preview', which differ only in the display mode
     * passed in.
     */
    private fun presentation(path: List<String>, deeplink: Uri, displayMode: PLYPresentationDisplayMode): Boolean {
        return if (path.isNotEmpty()) {
            val presentationId = path.getOrNull(1)

            waitingList.add(
                PLYDeepLink.Presentation(
                    presentationId = presentationId,
                    displayMode = displayMode,
                    source = deeplink.toString()
                )
            )

            true
        } else {
            false
        }
    }

    private fun product(path: List<String>, deeplink: Uri): Boolean {
        return if (path.isNotEmpty()) {
            val productVendorId = path.getOrNull(1)
            val presentationId = path.getOrNull(2)

            // A product link without a vendor id is rejected: nothing is queued and handle returns
            // false, so openDeepLinks is not triggered.
            if (productVendorId.isNullOrEmpty()) return false

            waitingList.add(
                PLYDeepLink.Presentation(
                    presentationId = presentationId,
                    productId = productVendorId,
                    source = deeplink.toString()
                )
            )

            true
        } else {
            false
        }
    }

    private fun sendDeeplinkView(deepLink: PLYDeepLink, listener: UIListener){
        // Builds an in-app view for the listener instead of starting an activity; the listener's
        // activity is the preferred context, with the library context as fallback.
        val (view: ViewGroup?, type: PLYUIViewType?) = when(deepLink) {
            is PLYDeepLink.Presentation -> {
                val view = Fenteno.presentationView(
                    listener.getActivity() ?: PLYManager.context,
                    PLYPresentationViewProperties(
                        deepLink.placementId,
                        deepLink.presentationId,
                        deepLink.productId,
                        deepLink.planId
                    ),
                    deepLink.displayMode
                )
                Pair(view, PLYUIViewType.PRESENTATION)
            }
            is PLYDeepLink.CancellationSurvey -> {
                val view = PLYSubscriptionCancellationView(listener.getActivity() ?: PLYManager.context,productVendorId =  deepLink.productVendorId)
                Pair(view, PLYUIViewType.CANCELLATION_PAGE)
            }
            is PLYDeepLink.Subscriptions -> {
                // Subscriptions produce no view on this path, so the listener is not called for
                // them.
                Pair(null, null)
            }
            is PLYDeepLink.UpdateBilling ->  {
                (listener.getActivity() ?: PLYManager.context).startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(deepLink.intentUrl)
                    ).apply {
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                // The billing link is opened as an external view intent and likewise yields no
                // view.
                Pair(null, null)
            }
        }
        PLYEventManager.newEvent(
            PLYEvent.DeepLinkOpened(
                source = deepLink.source
            )
        )
        // onView fires only when both a view and a type were produced.
        view?.let {
            type?.let {
                listener.onView(view, type)
            }
        }

    }

    private fun subscriptions(deeplink: Uri): Boolean {
        waitingList.add(
            PLYDeepLink.Subscriptions(
                source = deeplink.toString()
            )
        )

        return true
    }

    private fun updateBilling(deeplink: Uri): Boolean {
        waitingList.add(
            PLYDeepLink.UpdateBilling(
                deeplink.toString()
            )
        )

        return true
    }

    fun handle(deeplink: Uri): Boolean {
        // Accepts the URI when its host contains 'ply' or its first path segment is exactly 'ply';
        // any other URI is left to the caller by returning false.
        if (!deeplink.host.orEmpty().contains("ply") && deeplink.pathSegments.firstOrNull() != "ply") {
            return false
        }

        // A host containing 'ply' keeps all path segments, otherwise the first segment is the 'ply' marker
        val path = if (deeplink.host?.contains("ply") == true) {
            deeplink.pathSegments.toList()
        } else {
            // Remove 'ply' path word
            deeplink.pathSegments.toMutableList().apply { removeFirst() }.toList()
        }

        // The first remaining segment picks the builder; an unknown or missing keyword gives false
        // and queues nothing. E.g. segments [ply, plans, pv1] on a host without 'ply' become
        // [plans, pv1], which queues a presentation with planId pv1.
        val (openActivity, type) = when(path.firstOrNull()) {
            "products" -> Pair(product(path, deeplink), PLYUIViewType.PRESENTATION)
            "update_billing" -> Pair(updateBilling(deeplink), null)
            "placements" -> Pair(placement(path, deeplink), PLYUIViewType.PRESENTATION)
            "presentations_preview" -> Pair(presentation(path, deeplink,
                PLYPresentationDisplayMode.PREVIEW), PLYUIViewType.PRESENTATION)
            "plans" -> Pair(plan(path, deeplink), PLYUIViewType.PRESENTATION)
            "presentations" -> Pair(presentation(path, deeplink, PLYPresentationDisplayMode.DEFAULT), PLYUIViewType.PRESENTATION)
            "cancellation_survey" -> Pair(cancellationSurvey(path, deeplink), PLYUIViewType.CANCELLATION_PAGE)
            "subscriptions" -> Pair(subscriptions(deeplink), PLYUIViewType.SUBSCRIPTION_LIST)
            else -> Pair(false, null)
        }

        // Only a successful parse tries to open, and openDeepLinks may still defer if the library
        // is not ready.
        if (openActivity) {
            openDeepLinks()
        }

        return openActivity
    }

    fun openDeepLinks() {
        // Returns with the queue untouched, so a later call opens everything that has piled up in
        // the meantime.
        if(!Fenteno.readyToOpenDeeplink) {
            PLYLogger.w("Waiting for isReadyToPurchase to open deeplink")
            return
        }
        val listener = Fenteno.uiListener ?: run {
            // Loops over a copy because openDeeplinkActivity can remove billing entries from
            // waitingList during the loop; other entries are not removed here.
            waitingList.toList().forEach {
                PLYLogger.i("Executing action $it")
                openDeeplinkActivity(it)
            }
            return
        }
        waitingList.forEach {
            PLYLogger.i("Executing action $it")
            sendDeeplinkView(it, listener)
        }
        // Cleared only after the loop, so each entry is handed to the listener once and the next
        // link starts from an empty queue.
        waitingList.clear()
    }
}
