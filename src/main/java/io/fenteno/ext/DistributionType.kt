package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a plan is sold, as the API names it in "distribution_type".
 */
@Serializable
enum class DistributionType {
    @SerialName("renewing_subscription") RENEWING_SUBSCRIPTION,
    @SerialName("non_renewing_subscription") NON_RENEWING_SUBSCRIPTION,
    @SerialName("consumable") CONSUMABLE,
    @SerialName("non_consumable") NON_CONSUMABLE,
    @SerialName("unknown") UNKNOWN
}
