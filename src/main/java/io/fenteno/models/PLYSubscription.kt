/*
 * Holds one store subscription record decoded from JSON and lets it pass between Android
 * components as a Parcelable. The renewal helpers parse nextRenewalAt with the shared date format
 * and render it for the user's locale. getProduct and getPlan look planId up in the product list
 * fetched from Fenteno. writeToParcel and Creator are a matched pair whose field order must stay
 * identical, and plan is skipped by JSON decoding but still travels through the parcel.
 */
package io.fenteno.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreType
import io.fenteno.views.fentenoDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Keys missing from the JSON fall back to the defaults below, so any field may be null; offerType
 * becomes NONE unless the payload supplies a value.
 */
@Serializable
data class PLYSubscription(
    val id: String? = null,
    @SerialName( "store_type") val storeType: StoreType? = null,
    @SerialName( "purchase_token") val purchaseToken: String? = null,
    @SerialName( "plan_id") val planId: String? = null,
    @SerialName( "cancelled_at") val cancelledAt: String? = null,
    @SerialName( "next_renewal_at") val nextRenewalAt: String? = null,
    @SerialName( "original_purchased_at") val originalPurchasedAt: String? = null,
    @SerialName( "purchased_at") val purchasedAt: String? = null,
    @SerialName( "offer_type") val offerType: PLYOfferType? = PLYOfferType.NONE,
    @SerialName( "environment") val environment: PLYEnvironment? = null,
    @SerialName( "store_country") val storeCountry: String? = null,
    @SerialName( "is_family_shared") val isFamilyShared: Boolean? = null,
    @SerialName( "content_id") val contentId: String? = null,
    @SerialName( "offer_identifier") val offerIdentifier: String? = null,
    @SerialName( "subscription_status") val subscriptionStatus: PLYSubscriptionStatus? = null,
    @Transient
    val plan: PLYPlan? = null,
) : Parcelable {
    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Returns an empty string instead of null when the renewal date is absent or unparseable, and
     * the medium format follows the locale settings of the given context.
     */
    fun getFormattedRenewalDate(context: Context): String {
        return getRenewalDate()?.let {
            DateFormat.getMediumDateFormat(context).format(it)
        } ?: ""
    }

    /**
     * Suspends while the full product list is fetched, then returns the first product that owns a
     * plan whose id equals planId, or null if no product does.
     */
    suspend fun getProduct(): PLYProduct? {
        val products = Fenteno.allProducts()
        return products.firstOrNull { product ->
            product.plans.any { it.id == planId }
        }
    }

    /**
     * Repeats the planId match inside the product found by getProduct, so it is null whenever
     * getProduct is.
     */
    suspend fun getPlan(): PLYPlan? {
        return getProduct()?.let { product ->
            product.plans.firstOrNull { it.id == planId }
        }
    }

    /**
     * Any Throwable raised while parsing is logged and turned into null, so a missing or malformed
     * nextRenewalAt never reaches the caller as an exception.
     */
    fun getRenewalDate(): Date? {
        return try {
            fentenoDateFormat().parse(
                nextRenewalAt
            )
        } catch (t: Throwable) {
            PLYLogger.internalLog("Unable to get renewal date", t, LogLevel.DEBUG)
            null
        }
    }

    /**
     * Keys mix camelCase and snake_case names, and enums are stored as their name strings;
     * nullable fields are still put, so their keys are present with null values.
     */
    fun toMap(): Map<String, Any?> = HashMap<String, Any?>().apply {
        put("id", id)
        put("purchaseToken", purchaseToken)
        put("subscriptionSource", storeType?.name)
        put("nextRenewalDate", nextRenewalAt)
        put("cancelledDate", cancelledAt)
        put("original_purchased_at", originalPurchasedAt)
        put("purchased_at", purchasedAt)
        put("offer_type", offerType?.name)
        put("environment", environment?.name)
        put("store_country", storeCountry)
        put("is_family_shared", isFamilyShared)
        put("content_id", contentId)
        put("offer_identifier", offerIdentifier)
        put("subscription_status", subscriptionStatus?.name)
        // Unlike the other fields, plan is added only when it is set, so otherwise the "plan" key
        // is absent rather than null.
        plan?.let {
            put("plan", it.toMap())
        }
    }

    /**
     * Strings go through writeString, which already carries null, while every other nullable field
     * is preceded by an int flag, 0 for null and 1 for present, with the value written only after
     * a 1.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // Enums are written by name, so valueOf on the reading side throws if that constant no
        // longer exists.
        if(storeType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(storeType.name)
        }
        out.writeString(purchaseToken)
        out.writeString(planId)
        out.writeString(cancelledAt)
        out.writeString(nextRenewalAt)
        out.writeString(originalPurchasedAt)
        out.writeString(purchasedAt)
        if(offerType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(offerType.name)
        }
        if(environment == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(environment.name)
        }
        out.writeString(storeCountry)
        // The Boolean takes up to two ints: null writes 0, false writes 1 then 0, and true writes
        // 1 then 1.
        if(isFamilyShared == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if(isFamilyShared) 1 else 0)
        }
        out.writeString(contentId)
        out.writeString(offerIdentifier)
        if(subscriptionStatus == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(subscriptionStatus.name)
        }
        // The nested plan appends its own fields to the same parcel, and Creator hands the parcel
        // to PLYPlan.CREATOR to read them back.
        if(plan == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            plan.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYSubscription> = Creator()
    }

    class Creator : Parcelable.Creator<PLYSubscription> {
        /**
         * Values are read positionally in exactly the order writeToParcel wrote them, which is
         * also the constructor's parameter order; each flag is read before its value, and a 0 flag
         * skips the value read.
         */
        override fun createFromParcel(parcel: Parcel): PLYSubscription {
            return PLYSubscription(
                parcel.readString(),
                if(parcel.readInt() == 0) null else StoreType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else PLYOfferType.valueOf(parcel.readString()!!),
                if(parcel.readInt() == 0) null else PLYEnvironment.valueOf(parcel.readString()!!),
                parcel.readString(),
                if(parcel.readInt() == 0) null else (parcel.readInt() != 0),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else PLYSubscriptionStatus.valueOf(parcel.readString()!!),
                if(parcel.readInt() == 0) null else PLYPlan.CREATOR.createFromParcel(parcel)
            )
        }

        /**
         * Returns a null-filled array of the requested size.
         */
        override fun newArray(size: Int): Array<PLYSubscription?> {
            return arrayOfNulls(size)
        }
    }
}
