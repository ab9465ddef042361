/*
 * Serializable label component whose display texts, highlights and vendor ids are resolved at
 * runtime to a plan and promo offer. hasCountdown combines a countdown date derived from the
 * seconds field with countdown tags found in either text.
 */
package io.fenteno.views.presentation.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
data class Label(
    @SerialName("text")
    val text: String? = null,

    @SerialName("intro_price_text")
    val introText: String? = null,

    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,

    @SerialName("promo_offer_vendor_id")
    val offerVendorId: String? = null,

    @SerialName("highlights")
    val highlights: List<Highlight>? = null,

    @SerialName("countdown_in_seconds")
    val countdownInSeconds: Long? = null
): Component() {

    /**
     * Excluded from serialization and computed from countdownInSeconds when the object is built;
     * stays null if no seconds are given.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let { CountdownHelper.getEndDate(it) }

    fun hasCountdown(): Boolean {
        return countdownDate != null
                || text.containsCountdownTag()
                || introText.containsCountdownTag()
    }

    suspend fun offer(): PLYPromoOffer? {
        // Null when either offerVendorId or the resolved plan is null.
        return offerVendorId?.let { plan()?.getPromoOffer(it) }
    }

    suspend fun plan(): PLYPlan? {
        if (planVendorId == null) return null
        // Returns null rather than asking Fenteno for the plan before store products are loaded.
        if (!PLYProductsManager.hasStoreProducts()) return null
        return Fenteno.plan(planVendorId)
    }
}
