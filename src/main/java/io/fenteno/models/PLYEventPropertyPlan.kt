/*
 * Builds the plan description attached to analytics events and serializes it for sending. The
 * companion's fromPlan reads a PLYPlan, plus an optional offer id, and combines it with the store
 * type and country from PLYStoreManager. Prices are rounded to at most two decimals before they
 * are stored. toJson and toMap then encode the finished value with the shared PLYJsonProvider
 * instance.
 */
package io.fenteno.models

import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYStoreManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import java.text.NumberFormat
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Immutable snapshot with snake_case wire names; fentenoPlanId is the only parameter without a
 * default, and store defaults to Google Play when omitted.
 */
@Serializable
data class PLYEventPropertyPlan internal constructor(
    val type: String? = null,
    @SerialName("fenteno_plan_id") val fentenoPlanId: String?,
    val store: StoreType? = StoreType.GOOGLE_PLAY_STORE,
    @SerialName("store_country") val storeCountry: String? = null,
    @SerialName("store_product_id") val storeProductId: String? = null,
    @SerialName("price_in_customer_currency") val priceInCustomerCurrency: Double? = null,
    @SerialName("customer_currency") val customerCurrency: String? = null,
    val period: PLYPeriodUnit? = null,
    val duration: Int = 1,
    @SerialName("intro_price_in_customer_currency") val introPriceInCustomerCurrency: Double? = null,
    @SerialName("intro_period") val introPeriod: PLYPeriodUnit? = null,
    @SerialName("intro_duration") val introDuration: Int? = null,
    @SerialName("intro_cycles") val introCycles: Int? = null,
    @SerialName("has_free_trial") val hasFreeTrial: Boolean? = null,
    @SerialName("free_trial_period") val freeTrialPeriod: PLYPeriodUnit? = null,
    @SerialName("free_trial_duration") val freeTrialDuration: Int? = null,
    @SerialName("discount_referent") val discountReferent: String? = null,
    @SerialName("discount_percentage_comparison_to_referent") val discountPercentageComparisonToReferent: String? = null,
    @SerialName("discount_price_comparison_to_referent") val discountPriceComparisonToReferent: Double? = null,
    @SerialName("is_default") val isDefault: Boolean = false
) {

    /**
     * Any Throwable during encoding yields null instead of propagating, so callers must handle a
     * missing payload.
     */
    fun toJson(): String? {
        return try {
            val json = PLYJsonProvider.json
            json.encodeToString(this)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Goes through a JSON string and a JSONObject so the map keys match the serialized names;
     * returns null if encoding or parsing fails.
     */
    fun toMap(): Map<String, Any?>? {
        return try {
            val json = PLYJsonProvider.json
            JSONObject(json.encodeToString(this)).toMap()
        } catch (e: Throwable) {
            null
        }

    }

    companion object {

        private fun formatPrice(price: Double): String {
            val formatter = NumberFormat.getNumberInstance(Locale.US) // use English locale for number formatting
            formatter.minimumFractionDigits = 0
            formatter.maximumFractionDigits = 2
            formatter.minimumIntegerDigits = 1
            formatter.isGroupingUsed = false
            return formatter.format(price)
        }

        /**
         * Intro and free-trial fields are resolved against offerId, and isDefault is true only
         * when the plan's vendorId equals PLYEvent.selectedPlan.
         */
        fun fromPlan(plan: PLYPlan, offerId: String?): PLYEventPropertyPlan {
            return PLYEventPropertyPlan(
                when (plan.type) {
                    DistributionType.CONSUMABLE -> "CONSUMABLE"
                    DistributionType.NON_CONSUMABLE -> "NON_CONSUMABLE"
                    DistributionType.RENEWING_SUBSCRIPTION -> "AUTO_RENEWING_SUBSCRIPTION"
                    DistributionType.NON_RENEWING_SUBSCRIPTION -> "NON_RENEWING_SUBSCRIPTION"
                    DistributionType.UNKNOWN -> "UNKNOWN"
                    // A plan without a type keeps a null type.
                    null -> null
                },
                plan.vendorId,
                PLYStoreManager.getStoreType(),
                PLYStoreManager.getStoreCountry(),
                plan.getProductId(),
                formatPrice(plan.amount()).toDoubleOrNull(),
                plan.currencyCode(),
                plan.period()?.unit,
                plan.duration(),
                if (plan.hasIntroductoryPrice(offerId))
                    formatPrice(plan.introductoryAmount(offerId)).toDoubleOrNull()
                else null,
                plan.introductoryPeriod(offerId)?.unit,
                plan.introductoryDuration(offerId),
                plan.introductoryCycles(offerId),
                plan.hasFreeTrial(offerId),
                plan.freeTrialPeriod(offerId)?.unit,
                plan.freeTrialDuration(offerId),
                isDefault = PLYEvent.selectedPlan == plan.vendorId
            )
        }
    }
}
