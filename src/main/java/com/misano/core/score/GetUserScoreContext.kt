/*
 * Carries four user identifiers under snake_case JSON keys; only rvnAnonymousId must be present,
 * the others may be null.
 */
package com.misano.core.score

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetUserScoreContext(
    @SerialName("app_user_id") val appUserId: String?,
    @SerialName("rudderstack_anonymous_id") val rudderstackAnonymousId: String?,
    @SerialName("rvn_anonymous_id") val rvnAnonymousId: String,
    @SerialName("device_id") val deviceId: String?,
)
