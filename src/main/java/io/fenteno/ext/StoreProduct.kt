/*
 * Gives a store product one interface: implementers supply raw period strings, prices and ids per
 * offer id, and the default period methods turn those strings into PLYProductPeriod through
 * PLYProductPeriod.retrieve.
 */
package io.fenteno.ext

import android.os.Parcelable
import io.fenteno.models.PLYProductPeriod

interface StoreProduct : Parcelable {

    fun productId(): String?

    fun basePlanId(): String? = null

    fun subscriptionPeriod(offerId: String?): String?

    fun period(offerId: String? = null): PLYProductPeriod? {
        // With no argument, offerId is null and passes straight to subscriptionPeriod; freePeriod
        // and introPeriod follow the same pattern.
        return PLYProductPeriod.retrieve(subscriptionPeriod(offerId))
    }

    fun freeTrialPeriod(offerId: String?): String?

    fun freePeriod(offerId: String? = null): PLYProductPeriod? {
        return PLYProductPeriod.retrieve(freeTrialPeriod(offerId))
    }

    fun introductoryPricePeriod(offerId: String?): String?

    fun introPeriod(offerId: String? = null): PLYProductPeriod? {
        return PLYProductPeriod.retrieve(introductoryPricePeriod(offerId))
    }

    fun introductoryPriceCycles(offerId: String?): Int

    fun price(): String?

    fun priceCurrencyCode(): String?

    fun introductoryPrice(offerId: String?): String?

    fun priceAmountMicros(offerId: String?): Long?

    fun introductoryPriceAmountMicros(offerId: String?): Long?

    fun type(): StoreType?

    var original: Any?
}
