/*
 * Serializable purchase response mapping snake_case JSON keys to subscription and non-consumable
 * lists, each empty when absent.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYPurchaseResponse(
    @SerialName("active_subscriptions")
    val subscriptions: List<PLYSubscription> = listOf(),
    @SerialName("non_consumables")
    val nonConsumables: List<PLYNonConsumable> = listOf()
)
