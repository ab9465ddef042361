/*
 * Holds the subscription that the detail fragment reads when it opens.
 */
package io.fenteno.views.subscriptions

import io.fenteno.models.PLYSubscriptionData

object PLYSubscriptionsController {

    var data: PLYSubscriptionData? = null
}
