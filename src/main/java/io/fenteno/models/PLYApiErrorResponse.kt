/*
 * Wraps an optional API error so it can be decoded from JSON and passed as an Android Parcelable.
 * parseError decodes a body with the shared JSON provider and returns only the nested error.
 * writeToParcel and CREATOR must stay in step, with a presence int before the error's own data.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.Serializable

@Serializable
data class PLYApiErrorResponse(
    val error: PLYApiError? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence flag followed by the error's own parcel content
        if (error == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            error.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PLYApiErrorResponse> {
            override fun createFromParcel(parcel: Parcel): PLYApiErrorResponse {
                return PLYApiErrorResponse(
                    if (parcel.readInt() == 0) null else PLYApiError.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<PLYApiErrorResponse?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Null input returns null; a body such as {} decodes to a response whose error is null.
         */
        fun parseError(json: String?): PLYApiError? {
            if(json == null) {
                return null
            }
            return try {
                val response = PLYJsonProvider.json.decodeFromString<PLYApiErrorResponse>(json)
                response.error
            } catch(t: Throwable) {
                PLYLogger.w("Unable to parse $json", t)
                null
            }
        }
    }
}
