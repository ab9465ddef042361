package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Offer a subscription was taken with, as the API names it in "offer_type".
 */
@Serializable
enum class PLYOfferType {
    @SerialName("NONE") NONE,
    @SerialName("FREE_TRIAL") FREE_TRIAL,
    @SerialName("INTRO_OFFER") INTRO_OFFER,
    @SerialName("PROMOTIONAL_OFFER") PROMOTIONAL_OFFER,
    @SerialName("PROMO_CODE") PROMO_CODE
}
