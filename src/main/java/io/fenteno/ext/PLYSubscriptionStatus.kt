package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a subscription, as the API names it in "subscription_status".
 */
@Serializable
enum class PLYSubscriptionStatus {
    @SerialName("AUTO_RENEWING") AUTO_RENEWING,
    @SerialName("EXPIRED") EXPIRED
}
