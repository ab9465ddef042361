/*
 * Carries one plan of a presentation, read from JSON through kotlinx serialization and passed
 * between Android components as a Parcelable. writeToParcel and the CREATOR's createFromParcel
 * handle the same three nullable strings, so they must agree on their order.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan that a presentation offers: its vendor id, store product id and, when set, the offer.
 */
@Serializable
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("store_product_id") val storeProductId: String? = null,
    @SerialName("offer_id") val offerId: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The order here is planVendorId, storeProductId, offerId, and createFromParcel reads them
     * back in that order. Adding a field means changing both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(planVendorId)
        dest.writeString(storeProductId)
        dest.writeString(offerId)
    }

    companion object CREATOR : Parcelable.Creator<PLYPresentationPlan> {
        override fun createFromParcel(parcel: Parcel) = PLYPresentationPlan(
            planVendorId = parcel.readString(),
            storeProductId = parcel.readString(),
            offerId = parcel.readString()
        )

        override fun newArray(size: Int): Array<PLYPresentationPlan?> = arrayOfNulls(size)
    }
}
