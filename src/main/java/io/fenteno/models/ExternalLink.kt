/*
 * Pairs an optional URL with a required title; kotlinx.serialization can turn it into JSON and
 * Android can pass it in a Parcel. CREATOR must read the two strings in the order writeToParcel
 * writes them: url first, then title.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable

@kotlinx.serialization.Serializable
data class ExternalLink(
        val url: String? = null,
        val title: String
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(title)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ExternalLink> = object : Parcelable.Creator<ExternalLink> {

            /** Static method for internal use  */
            override fun createFromParcel(parcel: Parcel): ExternalLink {
                // The !! relies on title having been written by writeToParcel from a non-null
                // field; a null there throws NullPointerException.
                return ExternalLink(parcel.readString(), parcel.readString()!!)
            }

            /** Static method for internal use  */
            override fun newArray(size: Int): Array<ExternalLink?> {
                return arrayOfNulls(size)
            }
        }
    }
}
