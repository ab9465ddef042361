package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The stores a purchase can come from, with the name shown to the user.
 */
@Serializable
enum class StoreType(val displayName: String) {
    @SerialName("GOOGLE_PLAY_STORE") GOOGLE_PLAY_STORE("Google Play Store"),
    @SerialName("AMAZON_APP_STORE") AMAZON_APP_STORE("Amazon App Store"),
    @SerialName("HUAWEI_APP_GALLERY") HUAWEI_APP_GALLERY("Huawei App Gallery")
}
