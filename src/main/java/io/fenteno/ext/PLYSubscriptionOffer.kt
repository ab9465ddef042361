/*
 * Identifies a subscription offer by its subscription id, plus an optional base plan, offer token
 * and offer id. It carries these values either as a Parcelable or as a string map.
 */
package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable

data class PLYSubscriptionOffer(
    val subscriptionId: String,
    val basePlanId: String? = null,
    val offerToken: String? = null,
    val offerId: String? = null
) : Parcelable {
    /**
     * Keys match the property names, and null values stay in the map rather than being dropped.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "subscriptionId" to subscriptionId,
            "basePlanId" to basePlanId,
            "offerToken" to offerToken,
            "offerId" to offerId
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(subscriptionId)
        out.writeString(basePlanId)
        out.writeString(offerToken)
        out.writeString(offerId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYSubscriptionOffer> =
            object : Parcelable.Creator<PLYSubscriptionOffer> {
                // Reads fields in the order writeToParcel writes them. subscriptionId is asserted
                // non-null, so a parcel holding null there throws.
                override fun createFromParcel(parcel: Parcel): PLYSubscriptionOffer {
                    return PLYSubscriptionOffer(
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<PLYSubscriptionOffer?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
