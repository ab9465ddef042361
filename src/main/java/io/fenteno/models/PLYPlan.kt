package io.fenteno.models

import android.os.Parcelable
import io.fenteno.R
import io.fenteno.common.plyPaywallString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.StoreProduct
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import android.os.Parcel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import java.lang.Math.rint

/**
 * Plan data as decoded. Prices, periods and offers come from storeProduct, and most getters return
 * 0, null or "" until it is set.
 */
@Serializable
data class PLYPlan(
        val name: String? = null,
        val id: String = "",
        @SerialName("public_id") val publicId: String? = null,
        @SerialName("vendor_id") val vendorId: String? = null,
        val store_product_id: String? = null,
        @SerialName("base_plan_id") val basePlanId: String? = null,
        val level: Int? = null,
        @SerialName("amazon") val amazonPeriod: AmazonPeriod? = null,
        @SerialName("distribution_type") val type: DistributionType? = DistributionType.UNKNOWN,
        @SerialName("is_visible") val isVisible: Boolean? = null,
        @SerialName("promo_offers") val promoOffers: List<PLYPromoOffer> = listOf()
) : Parcelable {

    /**
     * This is neither serialized nor parcelled, since Parcelize only writes primary constructor
     * properties. It must be attached again after decoding or unparcelling, or the price getters
     * fall back to defaults.
     */
    @Transient
    var storeProduct: StoreProduct? = null

    override fun describeContents(): Int = 0

    /**
     * Writes the primary constructor properties in the order CREATOR reads them back; storeProduct
     * is not written.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(id)
        out.writeString(publicId)
        out.writeString(vendorId)
        out.writeString(store_product_id)
        out.writeString(basePlanId)
        out.writeValue(level)
        out.writeParcelable(amazonPeriod, flags)
        out.writeString(type?.name)
        out.writeValue(isVisible)
        out.writeTypedList(promoOffers)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPlan> = object : Parcelable.Creator<PLYPlan> {
            override fun createFromParcel(parcel: Parcel): PLYPlan = PLYPlan(
                name = parcel.readString(),
                id = parcel.readString() ?: "",
                publicId = parcel.readString(),
                vendorId = parcel.readString(),
                store_product_id = parcel.readString(),
                basePlanId = parcel.readString(),
                level = parcel.readValue(Int::class.java.classLoader) as Int?,
                amazonPeriod = parcel.readParcelable(AmazonPeriod::class.java.classLoader),
                type = parcel.readString()?.let { DistributionType.valueOf(it) },
                isVisible = parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
                promoOffers = parcel.createTypedArrayList(PLYPromoOffer.CREATOR) ?: listOf()
            )

            override fun newArray(size: Int): Array<PLYPlan?> = arrayOfNulls(size)
        }
    }

    fun getProductId(): String? {
        // The attached store product's id wins. The decoded store_product_id is used only when
        // none is attached.
        return storeProduct?.productId() ?: store_product_id
    }

    fun amount(offerId: String? = null): Double {
        // Micros are converted to units, so 4_990_000 gives 4.99. Without a store product the
        // result is 0.0.
        return (storeProduct?.priceAmountMicros(offerId) ?: 0L) / 1_000_000.0
    }

    fun period(): PLYProductPeriod? {
        return storeProduct?.period()
    }

    fun isEligibleToIntroOffer(storeOfferId: String? = null): Boolean {
        return hasIntroOffer(storeOfferId)
    }

    internal fun hasIntroOffer(offerId: String?): Boolean {
        return hasIntroductoryPrice(offerId) || hasFreeTrial(offerId)
    }

    /**
     * The first promo offer with a matching vendorId is returned, or null when none match.
     */
    fun getPromoOffer(offerVendorId: String): PLYPromoOffer? {
        for (promoOffer in promoOffers) {
            if (promoOffer.vendorId.equals(offerVendorId))
                return promoOffer
        }
        return null
    }

    fun getSubscriptionOffer(storeOfferId: String? = null): PLYSubscriptionOffer? {
        return PLYStoreManager.getSubscriptionOffer(this, storeOfferId)
    }

    fun sameBasePlan(other: String?): Boolean {
        // A plan with no basePlanId matches any base plan, including null.
        return basePlanId?.let { it == other } ?: true
    }

    fun toMap(): Map<String, Any?> {
        // Every value uses the default offer (offerId null).
        return hashMapOf<String, Any?>(
                "vendorId" to vendorId,
                "productId" to getProductId(),
                "name" to name,
                "type" to type?.name,
                "amount" to amount(),
                "localizedAmount" to localizedPrice(),
                "currencyCode" to currencyCode(),
                "currencySymbol" to currencySymbol(),
                "price" to localizedFullPrice(),
                "period" to localizedPeriod(),
                "hasIntroductoryPrice" to hasIntroductoryPrice(null),
                "introPrice" to localizedFullIntroductoryPrice(),
                "introAmount" to introductoryAmount(),
                "introDuration" to localizedIntroductoryDuration(),
                "introPeriod" to localizedIntroductoryPeriod(),
                "hasFreeTrial" to hasFreeTrial()
        )
    }

    /**
     * Discount percentage relative to a referent plan
     * Returns the discount of the current plan compared to the referent plan, as a percentage
     */
    fun discountPercentage(planReferent: PLYPlan?): String {
        // Returns "-" when there is no referent plan.
        val merge = calculatePriceDifferences(planReferent) ?: return "-"
        val priceDifference = merge.first
        val planReferentPrice = merge.second

        // Dividing by the larger price keeps the result at or below 100%. With 5.00 against 10.00
        // the difference is 5.00, giving 50%.
        val total = max(this.amount(), planReferentPrice)
        val percentage = priceDifference * 100 / total

        // setDiscountPercentageReferentToPlan
        val ratio = String.format("%.0f%%", rint(percentage))
        // planReferent is non-null here, because calculatePriceDifferences returned null for a
        // null referent.
        planReferent?.let {
            PLYEvent.setDiscountPercentageReferentToPlan(this, planReferent, ratio)
        }
        return ratio
    }

    /**
     * Discount price relative to a referent plan
     * Returns the difference price between the referent and the current plan
     */
    fun priceDifference(planReferent: PLYPlan?): String {
        val merge = calculatePriceDifferences(planReferent) ?: return "-"

        val priceDifference = merge.first

        // setDiscountPriceReferentToPlan
        planReferent?.let {
            PLYEvent.setDiscountPriceReferentToPlan(this, planReferent, priceDifference)
        }

        return formatPrice(priceDifference, currency())
    }

    /**
     * Discount percentage relative to a referent plan
     * Returns the percentage of the current plan has been raised compared to the referent plan
     */
    fun raisePercentage(planReferent: PLYPlan?): String {
        val merge = calculatePriceDifferences(planReferent) ?: return "-"
        val priceDifference = merge.first
        val planReferentPrice = merge.second

        // Dividing by the smaller price lets the result exceed 100%. With 5.00 against 10.00 it
        // gives 100%.
        val total = min(this.amount(), planReferentPrice)
        return String.format("%.0f%%", rint((priceDifference * 100) / total))
    }

    /**
     * Discount percentage relative to a referent plan
     * Returns the price difference as a percentage of the referent plan price
     */
    fun priceDifferencePercentage(planReferent: PLYPlan?): String {
        val merge = calculatePriceDifferences(planReferent) ?: return "-"
        val priceDifference = merge.first
        val planReferentPrice = merge.second

        // This is the share of the rescaled referent price, not of its raw amount.
        return String.format("%.0f%%", rint((priceDifference * 100) / planReferentPrice))
    }

    private fun calculatePriceDifferences(planReferent: PLYPlan?): Pair<Double, Double>? {
        planReferent ?: return null

        // A plan without a period borrows the referent's period, then MONTHLY. A referent without
        // one takes this plan's period, so its amount is compared as is.
        val currentPlanPeriod = this.period() ?: planReferent.period() ?: PLYProductPeriod.MONTHLY
        val planReferentPeriod = planReferent.period() ?: currentPlanPeriod

        // In case other plan has a different period
        //
        // Referent plan = 49,99€ / year
        //
        // Current plan
        // 1- mensuel: 5,99€: price difference = ?
        // 2- Trimestriel: 16,99€ price difference = ?
        // 3- Semestriel: 29,99€ price difference = ?
        // 4- Annuel: 49,99€ price difference = 0
        val planReferentAmount: Double = planReferent.amount()
        // The referent price is rescaled to this plan's length in days, so plans of different
        // periods can be compared. For example, a referent of 60.00 over 360 days, seen from a
        // 30-day plan, becomes 5.00.
        val priceReferent = (planReferentAmount / planReferentPeriod.numberOfDays()) * currentPlanPeriod.numberOfDays()

        // The difference is always non-negative, so direction is lost. Each caller picks its own
        // denominator instead.
        val priceDifference = abs(this.amount() - priceReferent)
        return Pair(priceDifference, priceReferent)
    }

    internal fun formatPrice(price: Double, currency: Currency): String {
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            this.currency = currency
            roundingMode = RoundingMode.HALF_UP
            // Whole amounts print without decimals and others with at most two, rounded half up,
            // so 5.0 prints as a whole number.
            minimumFractionDigits = 0
            maximumFractionDigits = 2
            minimumIntegerDigits = 1
        }.format(price).replace("\u00A0", " ")
    }

    /**
     * Price of the plan per day, formatted in the plan's currency
     */
    fun dailyEquivalentPrice(): String {
        // Returns "" when there is no store product or it has no period.
        return storeProduct?.period()?.let { period ->
            val pricePerDay = this.amount() / period.numberOfDays()
            val currency = this.currency()

            formatPrice(pricePerDay, currency)
        } ?: ""
    }

    fun weeklyEquivalentPrice(): String {
        return storeProduct?.period()?.let { period ->
            val pricePerWeek = this.amount() / period.numberOfDays() * 7
            val currency = this.currency()

            formatPrice(pricePerWeek, currency)
        } ?: ""
    }

    fun monthlyEquivalentPrice(): String {
        return storeProduct?.period()?.let { period ->
            val pricePerMonth = this.amount() / period.numberOfDays() * 30.4375
            val currency = this.currency()

            formatPrice(pricePerMonth, currency)
        } ?: ""
    }

    fun quarterlyEquivalentPrice(): String {
        return storeProduct?.period()?.let { period ->
            val pricePerQuarter = this.amount() / period.numberOfDays() * 91.3125
            val currency = this.currency()

            formatPrice(pricePerQuarter, currency)
        } ?: ""
    }

    fun yearlyEquivalentPrice(): String {
        return storeProduct?.period()?.let { period ->
            val pricePerYear = this.amount() / period.numberOfDays() * 365.25
            val currency = this.currency()

            formatPrice(pricePerYear, currency)
        } ?: ""
    }

    fun duration(): Int {
        // Defaults to 1 unit when no period is known.
        return period()?.numberOfUnit ?: 1
    }

    /**
     * Number of days according to plan type
     */
    fun durationInDays(): Double? {
        return period()?.numberOfDays()?.toDouble()
    }

    /**
     * Number of months according to plan type
     */
    fun durationInMonths(): Double? {
        return period()?.numberOfMonths()?.toDouble()
    }

    /**
     * Number of quarter according to plan type
     */
    fun durationInQuarters(): Double? {
        return period()?.numberOfQuarters()?.toDouble()
    }

    /**
     * Number of weeks according to plan type
     */
    fun durationInWeeks(): Double? {
        return period()?.numberOfWeeks()?.toDouble()
    }

    /**
     * Number of years according to plan type
     */
    fun durationInYears(): Double? {
        return period()?.numberOfYears()?.toDouble()
    }

    fun currencyCode(): String? = storeProduct?.priceCurrencyCode()

    fun currencySymbol(): String? {
        return currency()?.symbol
    }

    /**
     * Falls back to EUR when no currency code is available.
     */
    private fun currency(offerId: String? = null) = Currency.getInstance(this.currencyCode() ?: "EUR")

    /** The localized price returns the price with the local currency. For e.g. "$3.99" in US, "3.49 €" in France */

    fun localizedPrice(): String {
        return storeProduct?.price() ?: ""
    }

    /** The localized price returns the price with the local currency with the duration */
    fun localizedFullPrice(): String {
        val period = localizedPeriod()
        val price = localizedPrice()
        // The " / period" suffix is left out when the period text is blank.
        return if (period.isBlank()) price else "$price / $period"
    }

    /** The localized period of the plan */
    fun localizedPeriod(): String {
        return period()?.toLocale() ?: ""
    }

    fun localizedDuration(): String {
        return period()?.toLocaleDuration() ?: ""
    }

    fun hasIntroductoryPrice(offerId: String?): Boolean {
        // An intro price exists only when the store reports at least one cycle.
        return (storeProduct?.introductoryPriceCycles(offerId) ?: 0) > 0
    }

    internal fun introPriceForTag(offerId: String?): String {
        // A paid intro price takes precedence over a free trial, and the plan's full price is used
        // when there is neither.
        return if (hasIntroductoryPrice(offerId)) {
            this.localizedFullIntroductoryPrice(offerId)
        } else if (hasFreeTrial(offerId)) {
            PLYManager.context.plyPaywallString(R.string.ply_price_free)
        } else {
            this.localizedFullPrice()
        }
    }

    /**
     * The introductory price amount.
     */
    fun introductoryAmount(offerId: String? = null): Double {
        return (storeProduct?.introductoryPriceAmountMicros(offerId) ?: 0L) / 1_000_000.0
    }

    /**
     * Intro price cycles (e.g. for 1 month, 2 months, etc.)
     * Introductory price periods started from 1, which means that in 2 cycles you will pay the introductory price for 2 periods
     * @return The number of cycles with an introductory price. The pattern is repeated this many times before switching to the base price. Defaults to 1.
     */
    fun introductoryCycles(offerId: String? = null): Int {
        // Defaults to 1 here, while hasIntroductoryPrice treats a missing value as 0 cycles.
        return storeProduct?.introductoryPriceCycles(offerId) ?: 1
    }

    /**
     * The localized price returns the introductory price with the local currency. For e.g. "$3.99" in US, "3.49 €" in France
     * @return localized introductory price of the plan
     */
    fun localizedIntroductoryPrice(introOnly: Boolean = false, offerId: String? = null): String {
        return if (hasIntroductoryPrice(offerId)) {
            storeProduct?.introductoryPrice(offerId) ?: localizedPrice()
        } else if (hasFreeTrial(offerId) && !introOnly) {
            // A free trial shows as zero in the plan currency, unless introOnly asks for a paid
            // intro price only.
            formatPrice(0.0, currency())
        } else {
            localizedPrice()
        }
    }

    /**
     * Introductory duration in days, or the free trial duration when there is no introductory period
     */
    fun introDurationInDays(offerId: String? = null): Double? {
        // The intro period spans all its cycles. A free trial counts as a single period, and null
        // means there is neither.
        return introductoryPeriod(offerId)?.let {
            it.numberOfDays(introductoryCycles(offerId))
        } ?: freeTrialPeriod(offerId)?.let {
            it.numberOfDays().toDouble()
        }
    }

    fun introDurationInWeeks(offerId: String? = null): Double? {
        return introductoryPeriod(offerId)?.let {
            it.numberOfWeeks(introductoryCycles(offerId))
        } ?: freeTrialPeriod(offerId)?.let {
            it.numberOfWeeks().toDouble()
        }
    }

    fun introDurationInMonths(offerId: String? = null): Double? {
        return introductoryPeriod(offerId)?.let {
            it.numberOfMonths(introductoryCycles(offerId))
        } ?: freeTrialPeriod(offerId)?.let {
            it.numberOfMonths().toDouble()
        }
    }

    fun introDurationInQuarters(offerId: String? = null): Double? {
        return introductoryPeriod(offerId)?.let {
            it.numberOfQuarters(introductoryCycles(offerId))
        } ?: freeTrialPeriod(offerId)?.let {
            it.numberOfQuarters().toDouble()
        }
    }

    fun introDurationInYears(offerId: String? = null): Double? {
        return introductoryPeriod(offerId)?.let {
            it.numberOfYears(introductoryCycles(offerId))
        } ?: freeTrialPeriod(offerId)?.let {
            it.numberOfYears().toDouble()
        }
    }

    /** The localized introductory duration composed of duration and cycles. For e.g. with 1 Quarter: "3 months" in US, "3 mois" in French.
     * @return localized introductory period duration of the plan
     */
    fun localizedIntroductoryDuration(offerId: String? = null): String {
        // Falls back to the plan's own duration when there is no intro period.
        return introductoryPeriod(offerId)?.toLocaleDuration(introductoryCycles(offerId)) ?: localizedDuration()
    }

    /** The introductory duration as a number of units, expressed in the unit of the ProductPeriod.
     * @return number of units of the introductory period, 1 by default
     */
    fun introductoryDuration(offerId: String? = null): Int {
        return introductoryPeriod(offerId)?.numberOfUnit ?: 1
    }

    /** The introductory period as ProductPeriod object
     * @return introductory period of the plan
     */
    fun introductoryPeriod(offerId: String? = null): PLYProductPeriod? {
        return storeProduct?.introPeriod(offerId)
    }

    fun introDiscountPercentage(offerId: String? = null): String {
        // Returns "-" when the plan or its intro/trial has no period in days.
        val period = this.period()?.numberOfDays()?.toDouble() ?: return "-"
        val duration = introDurationInDays(offerId) ?: return "-"

        // These are average prices per day. Intro 1.00 for 3 cycles over 90 days gives about 0.033
        // a day. A base of 10.00 over 30 days gives about 0.333 a day, so the reduction is 90%.
        val introMonthPrice = introductoryAmount(offerId) * introductoryCycles(offerId) / duration
        val monthPrice = this.amount() / period

        val reduction = rint(100.0 - introMonthPrice * 100.0 / monthPrice)
        return String.format("%.0f%%", reduction)
    }

    fun introPriceComparison(offerId: String? = null): String {
        val period = this.period()?.numberOfDays()?.toDouble() ?: return "-"
        val duration = introDurationInDays(offerId) ?: return "-"

        val introMonthPrice = introductoryAmount(offerId) * introductoryCycles(offerId) / duration
        val monthPrice = this.amount() / period

        // This is the total saved over the whole intro. With the numbers above, (0.333 - 0.033) *
        // 90 gives 27.00.
        val introVsPlanDifference = (monthPrice - introMonthPrice) * duration
        return formatPrice(introVsPlanDifference, currency())
    }

    fun hasFreeTrial(offerId: String? = null): Boolean {
        return freeTrialPeriod(offerId) != null
    }

    fun freeTrialPeriod(offerId: String? = null): PLYProductPeriod? {
        return storeProduct?.freePeriod(offerId)
    }

    fun freeTrialDuration(offerId: String? = null): Int? {
        return freeTrialPeriod(offerId)?.numberOfUnit
    }

    fun localizedFullIntroductoryPrice(offerId: String? = null): String {
        // introOnly is true, so this branch never shows a free trial's zero price.
        return if (hasIntroductoryPrice(offerId)) {
            "${localizedIntroductoryPrice(true, offerId)} / ${localizedIntroductoryPeriod(offerId)}"
        } else if (hasFreeTrial(offerId)) {
            PLYManager.context.plyPaywallString(R.string.ply_price_free)
        } else ""
    }

    internal fun introDurationForTag(offerId: String?): String {
        return if (hasIntroductoryPrice(offerId)) this.localizedIntroductoryDuration(offerId)
        else if (hasFreeTrial(offerId)) this.localizedTrialDuration(offerId)
        else this.localizedPeriod()
    }

    fun localizedIntroductoryPeriod(offerId: String? = null): String {
        return if (hasIntroductoryPrice(offerId)) {
            introductoryPeriod(offerId)?.toLocale() ?: localizedPeriod()
        } else if (hasFreeTrial(offerId)) {
            freeTrialPeriod(offerId)?.toLocale() ?: localizedPeriod()
        } else {
            localizedPeriod()
        }
    }

    fun localizedTrialDuration(offerId: String? = null): String {
        return freeTrialPeriod(offerId)?.toLocaleDuration() ?: localizedDuration()
    }
}
