/*
 * Receives the outcome of a subscription query: a nullable list or a nullable failure cause.
 */
package io.fenteno.ext

import io.fenteno.models.PLYSubscriptionData

interface SubscriptionsListener {

    fun onSuccess(list: List<PLYSubscriptionData>?)
    fun onFailure(e: Throwable?)

}
