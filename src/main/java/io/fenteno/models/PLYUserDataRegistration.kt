/*
 * Internal wrapper that serializes its UserData under the field name "user".
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PLYUserDataRegistration(
    @SerialName("user")
    val userData: UserData
)
