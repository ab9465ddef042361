/*
 * Holds optional terms text that can be passed between Android components as a Parcelable.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class PLYConditions(
    val terms: String? = null,
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // One nullable string is the whole parcel, so createFromParcel reads exactly one string
        // back; any added field needs matching order on both sides.
        parcel.writeString(terms)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PLYConditions> {
            override fun createFromParcel(parcel: Parcel): PLYConditions {
                return PLYConditions(parcel.readString())
            }

            override fun newArray(size: Int): Array<PLYConditions?> {
                return arrayOfNulls(size)
            }
        }
    }

}
