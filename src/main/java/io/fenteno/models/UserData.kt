package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user as registered with the API: ids, device and integration attributes.
 */
@Serializable
internal data class UserData(
    @SerialName("vendor_user_id") val vendorUserId: String? = null,
    @SerialName("anonymous_user_id") val anonymousUserId: String,
    val device: UserDevice? = null,
    val attributes: Map<String, String> = emptyMap()
)

/**
 * The device the user is on.
 */
@Serializable
internal data class UserDevice(
    val id: String? = null,
    val model: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    val language: String? = null,
    val brand: String? = null,
    @SerialName("user_name") val userName: String? = null,
    @SerialName("device_type") val deviceType: String? = null
)
