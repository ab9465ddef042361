package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a subscription, as the API names it in "subscription_status".
 */
@Serializable
enum class PLYSubscriptionStatus {
    @SerialName("AUTO_RENEWING") AUTO_RENEWING,
    @SerialName("AUTO_RENEWING_CANCELED") AUTO_RENEWING_CANCELED,
    @SerialName("ON_HOLD") ON_HOLD,
    @SerialName("IN_GRACE_PERIOD") IN_GRACE_PERIOD,
    @SerialName("PAUSED") PAUSED,
    @SerialName("EXPIRED") EXPIRED,
    @SerialName("REVOKED") REVOKED
}
