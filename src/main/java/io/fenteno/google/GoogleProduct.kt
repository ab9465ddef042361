/*
 * Wraps a Google Play Billing ProductDetails as a StoreProduct that can cross process boundaries
 * as a Parcelable. fromProductDetails copies the product fields, keeps only the subscription
 * offers for the requested base plan, and stores the source object in original. Price getters use
 * the one-time offer when there is one. Otherwise they pick a subscription offer (by offerId, or
 * the first not tagged "ignore-offer") and read a phase from it: the last phase for the recurring
 * price, the first paid phase for an intro price, and the first zero-price phase for a free trial.
 * writeToParcel and the CREATOR readers must keep the same field order at every nesting level.
 */
package io.fenteno.google

import android.os.Parcel
import android.os.Parcelable
import com.android.billingclient.api.ProductDetails
import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType

@ExcludeGenerated
internal data class GoogleProduct(
    val description: String? = null,
    val sku: String,
    val title: String,
    val productType: String,
    val name: String,
    val oneTimePurchaseOffer: OneTimePurchaseOffer? = null,
    val subscriptionOffers: List<SubscriptionOffer>
) : StoreProduct, Parcelable {
    override fun type(): StoreType = StoreType.GOOGLE_PLAY_STORE

    /**
     * Not in the primary constructor, so it is excluded from equals, hashCode and copy, and
     * writeToParcel does not write it; after a parcel round trip it is null.
     */
    override var original: Any? = null

    override fun productId(): String = sku

    /**
     * Only this getter honours offerId; price and currency below always pass null. Example: phases
     * [0, 990000, 4990000] give 4990000 micros from the last phase.
     */
    override fun priceAmountMicros(offerId: String?) = oneTimePurchaseOffer?.priceAmountMicros
        ?: defaultPhase(offerId)?.priceAmountMicros

    override fun priceCurrencyCode() = oneTimePurchaseOffer?.priceCurrencyCode
        ?: defaultPhase(null)?.priceCurrencyCode

    override fun price() = oneTimePurchaseOffer?.formattedPrice
        ?: defaultPhase(null)?.formattedPrice

    // Without an offer id, the first offer not tagged "ignore-offer" is used
    private fun phases(offerId: String?): List<SubscriptionOffer.PricingPhase>? {
        return when {
            // An offerId that matches no offer yields null even when other offers exist, so every
            // subscription getter then returns null.
            offerId != null -> subscriptionOffers
                .find { it.offerId == offerId }?.pricingPhases

            else -> subscriptionOffers
                .find { it.offerTags.contains("ignore-offer").not() }?.pricingPhases
        }
    }

    private fun defaultPhase(offerId: String?): SubscriptionOffer.PricingPhase? {
        // The last phase is treated as the recurring base price; an empty phase list gives null.
        return phases(offerId)?.lastOrNull()
    }

    private fun introPhase(offerId: String?): SubscriptionOffer.PricingPhase? {
        val phases = phases(offerId) ?: return null
        // Zero-price phases are skipped, so a free trial never counts as the intro price.
        val phase = phases.firstOrNull { it.priceAmountMicros > 0 } ?: return null
        return when {
            // An intro price is reported only when at least two paid phases exist. Example: [0,
            // 990000, 4990000] yields the 990000 phase, while [0, 4990000] yields null, so the
            // base price is not reported as an introductory one.
            phases.filter { it.priceAmountMicros > 0 }.size > 1 -> phase
            else -> null
        }
    }

    private fun freePhase(offerId: String?): SubscriptionOffer.PricingPhase? {
        val phases = phases(offerId)
        // The first phase priced at exactly 0 micros, whose billingPeriod becomes the free trial
        // period.
        return phases?.firstOrNull { it.priceAmountMicros == 0L }
    }

    override fun introductoryPriceAmountMicros(offerId: String?): Long? = introPhase(offerId)?.priceAmountMicros

    override fun introductoryPrice(offerId: String?) = introPhase(offerId)?.formattedPrice

    override fun subscriptionPeriod(offerId: String?) = defaultPhase(offerId)?.billingPeriod

    override fun freeTrialPeriod(offerId: String?) = freePhase(offerId)?.billingPeriod

    override fun introductoryPricePeriod(offerId: String?) = introPhase(offerId)?.billingPeriod

    /**
     * Reads the first offer without regard to offerId; after fromProductDetails filters by a
     * non-null basePlanId, all offers share that id.
     */
    override fun basePlanId() = subscriptionOffers.firstOrNull()?.basePlanId

    override fun introductoryPriceCycles(offerId: String?): Int {
        // Returns 0 rather than null when there is no intro phase.
        return introPhase(offerId)?.billingCycleCount ?: 0
    }

    override fun describeContents() = 0

    /**
     * Layout: five strings (only description nullable), a 0/1 presence flag with the one-time
     * offer after it, then an offer count followed by each offer. Creator.createFromParcel reads
     * in exactly this order, so any change here must be mirrored there.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(description)
        out.writeString(sku)
        out.writeString(title)
        out.writeString(productType)
        out.writeString(name)

        when (oneTimePurchaseOffer) {
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                oneTimePurchaseOffer.writeToParcel(out, flags)
            }
        }

        out.writeInt(subscriptionOffers.size)
        subscriptionOffers.forEach { it.writeToParcel(out, flags) }
    }

    @ExcludeGenerated
    data class OneTimePurchaseOffer(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    ): Parcelable {
        override fun describeContents() = 0
        /**
         * The long sits between the two strings; createFromParcel reads back in the same order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(formattedPrice)
            out.writeLong(priceAmountMicros)
            out.writeString(priceCurrencyCode)
        }

        companion object CREATOR: Parcelable.Creator<OneTimePurchaseOffer> {
            override fun createFromParcel(parcel: Parcel) = OneTimePurchaseOffer(
                    parcel.readString()!!, parcel.readLong(), parcel.readString()!!)
            override fun newArray(size: Int): Array<OneTimePurchaseOffer?> = arrayOfNulls(size)
        }
    }

    @ExcludeGenerated
    data class SubscriptionOffer(
        val basePlanId: String,
        val offerId: String? = null,
        val offerToken: String,
        val pricingPhases: List<PricingPhase>,
        val offerTags: List<String>
    ) : Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(basePlanId)
            // offerId may be null; the reader uses readString without !! to match.
            out.writeString(offerId)
            out.writeString(offerToken)

            // The phase count is written first so the reader knows how many PricingPhase entries
            // follow.
            out.writeInt(pricingPhases.size)
            pricingPhases.forEach { it.writeToParcel(out, flags) }

            // Written last and read back with createStringArrayList.
            out.writeStringList(offerTags)
        }

        @ExcludeGenerated
        data class PricingPhase(
            val formattedPrice: String,
            val priceAmountMicros: Long,
            val priceCurrencyCode: String,
            val billingPeriod: String,
            val billingCycleCount: Int,
            val recurrenceMode: Int
        ): Parcelable {
            /**
             * Puts a line break and tabs before billingPeriod to split the string across two
             * lines.
             */
            override fun toString(): String =
                "PricingPhase(formattedPrice=$formattedPrice, priceAmountMicros=$priceAmountMicros, " +
                    "priceCurrencyCode=$priceCurrencyCode,\n\t\t\t\tbillingPeriod=$billingPeriod, " +
                    "billingCycleCount=$billingCycleCount, recurrenceMode=$recurrenceMode)"

            override fun describeContents() = 0
            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeString(formattedPrice)
                out.writeLong(priceAmountMicros)
                out.writeString(priceCurrencyCode)
                out.writeString(billingPeriod)
                out.writeInt(billingCycleCount)
                out.writeInt(recurrenceMode)
            }

            companion object CREATOR: Parcelable.Creator<PricingPhase> {
                override fun createFromParcel(parcel: Parcel): PricingPhase = PricingPhase(
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt()
                )

                override fun newArray(size: Int): Array<PricingPhase?> = arrayOfNulls(size)

            }
        }

        companion object CREATOR: Parcelable.Creator<SubscriptionOffer> {
            /**
             * The reads follow the order in writeToParcel: three strings, a counted phase list,
             * then the tag list.
             */
            override fun createFromParcel(parcel: Parcel): SubscriptionOffer = SubscriptionOffer(
                basePlanId = parcel.readString()!!,
                offerId = parcel.readString(),
                offerToken = parcel.readString()!!,
                pricingPhases = parcel.readInt().let { size ->
                    ArrayList<PricingPhase>(size).also { list ->
                        for (i in 0 until size)
                            list += PricingPhase.createFromParcel(parcel)
                    }
                },
                offerTags = parcel.createStringArrayList()!!
            )

            override fun newArray(size: Int): Array<SubscriptionOffer?> = arrayOfNulls(size)
        }
    }

    class Creator : Parcelable.Creator<GoogleProduct> {
        override fun createFromParcel(parcel: Parcel): GoogleProduct = GoogleProduct(
            description = parcel.readString(),
            sku = parcel.readString()!!,
            title = parcel.readString()!!,
            productType = parcel.readString()!!,
            name = parcel.readString()!!,
            oneTimePurchaseOffer = when {
                // The flag int is consumed in both branches, so the next read stays aligned with
                // the layout written by writeToParcel.
                parcel.readInt() == 0 -> null
                else -> OneTimePurchaseOffer.CREATOR.createFromParcel(parcel)
            },
            subscriptionOffers = parcel.readInt().let { size ->
                ArrayList<SubscriptionOffer>(size).also { list ->
                    for (i in 0 until size)
                        // Resolves to the SubscriptionOffer companion, which is named CREATOR.
                        list += SubscriptionOffer.createFromParcel(parcel)
                }
            }
        )

        override fun newArray(size: Int): Array<GoogleProduct?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GoogleProduct> = Creator()

        fun fromProductDetails(
            product: ProductDetails,
            basePlanId: String?
        ): GoogleProduct {
            val otp = product.oneTimePurchaseOfferDetails
            // A null subscriptionOfferDetails becomes an empty list, so subscription getters
            // return null instead of failing.
            val sub = product.subscriptionOfferDetails ?: emptyList()
            return GoogleProduct(
                description = product.description,
                sku = product.productId,
                title = product.title,
                productType = product.productType,
                name = product.name,

                oneTimePurchaseOffer = when {
                    otp != null -> OneTimePurchaseOffer(
                        formattedPrice = otp.formattedPrice,
                        priceAmountMicros = otp.priceAmountMicros,
                        priceCurrencyCode = otp.priceCurrencyCode
                    )
                    else -> null
                },
                subscriptionOffers = sub
                    .filter { basePlanId == null || it.basePlanId == basePlanId }
                    .map {
                        SubscriptionOffer(
                            basePlanId = it.basePlanId,
                            offerId = it.offerId,
                            offerToken = it.offerToken,
                            offerTags = it.offerTags.toList(),
                            pricingPhases = it.pricingPhases.pricingPhaseList.map {
                                SubscriptionOffer.PricingPhase(
                                    formattedPrice = it.formattedPrice,
                                    priceAmountMicros = it.priceAmountMicros,
                                    priceCurrencyCode = it.priceCurrencyCode,
                                    billingPeriod = it.billingPeriod,
                                    billingCycleCount = it.billingCycleCount,
                                    recurrenceMode = it.recurrenceMode
                                )
                            }
                        )
                    }
            ).also { it.original = product }
        }
    }
}
