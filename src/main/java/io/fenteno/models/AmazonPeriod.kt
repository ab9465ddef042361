/*
 * Holds one optional period string that kotlinx.serialization can turn into JSON and that Android
 * can pass in a Parcel. writeToParcel writes the single field, and CREATOR reads it back from the
 * same position.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable

@kotlinx.serialization.Serializable
data class AmazonPeriod(
        val period: String? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(period)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AmazonPeriod> = object : Parcelable.Creator<AmazonPeriod> {

            /** Static method for internal use  */
            override fun createFromParcel(parcel: Parcel): AmazonPeriod {
                // readString returns null when null was written, so an absent period survives the
                // round trip.
                return AmazonPeriod(parcel.readString())
            }

            /** Static method for internal use  */
            override fun newArray(size: Int): Array<AmazonPeriod?> {
                return arrayOfNulls(size)
            }
        }
    }
}
