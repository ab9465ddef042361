/*
 * Holds an image's key and URL, decoded by kotlinx.serialization from image_key and image_url. It
 * is also passed between Android components as a Parcelable that writes both strings in a fixed
 * order.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYImage(
    @SerialName("image_key")
    val key: String? = null,
    @SerialName("image_url")
    val url: String? = null
): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYImage> = Creator()
    }

    class Creator : Parcelable.Creator<PLYImage> {
        override fun createFromParcel(parcel: Parcel): PLYImage {
            // Reads in the same order that writeToParcel writes, key then url; swapping either
            // side would exchange the two fields.
            return PLYImage(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<PLYImage?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(key)
        out.writeString(url)
    }

}
