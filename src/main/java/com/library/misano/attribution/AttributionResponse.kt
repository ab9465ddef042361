/*
 * Gson fills these fields from attribution JSON using the snake_case UTM keys, and any key that is
 * missing leaves its field null.
 */
package com.library.misano.attribution

import com.google.gson.annotations.SerializedName

data class AttributionResponse(
    @SerializedName("utm_campaign")
    val utmCampaign: String?,
    @SerializedName("utm_campaign_id")
    val utmCampaignId: String?,
    @SerializedName("utm_source")
    val utmSource: String?
)
