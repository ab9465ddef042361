/*
 * Describes a promotional offer whose three optional ids are read from snake_case JSON keys. It
 * can also be passed between Android components through a Parcel, using a hand-written writer and
 * a matching Creator.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYPromoOffer(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
    @SerialName("public_id")
    val publicId: String? = null,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The three strings are written in a fixed order that createFromParcel reads back
     * positionally, so any reordering must be made in both places.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(vendorId)
        out.writeString(storeOfferId)
        out.writeString(publicId)
    }

    companion object {
        /**
         * Android looks up this static CREATOR field by reflection when it unparcels the class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPromoOffer> = Creator()
    }

    class Creator : Parcelable.Creator<PLYPromoOffer> {
        override fun createFromParcel(parcel: Parcel): PLYPromoOffer {
            return PLYPromoOffer(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PLYPromoOffer?> {
            return arrayOfNulls(size)
        }
    }
}
