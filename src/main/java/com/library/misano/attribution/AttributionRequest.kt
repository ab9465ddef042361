/*
 * Request body for the attribution call; Gson maps each property to a snake_case JSON key, and
 * only fingerprint is required.
 */
package com.library.misano.attribution

import com.google.gson.annotations.SerializedName

data class AttributionRequest(
    @SerializedName("fingerprint")
    val fingerprint: AttributionFingerprint,
    @SerializedName("user_id")
    val userId: String?,
    @SerializedName("user_created_at")
    val createdAt: String?,
    @SerializedName("device_id")
    val deviceId: String?,
    @SerializedName("anonymous_id")
    val anonymousId: String?
)
