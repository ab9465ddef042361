/*
 * Carries an API error code and an optional list of messages; kotlinx.serialization can turn it
 * into JSON and Android can pass it in a Parcel. Since messages is an array, equals and hashCode
 * are overridden together so that equal contents give equal hashes. The Parcel code writes and
 * reads code first and messages second.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable

@kotlinx.serialization.Serializable
data class PLYApiError(
        val code: String? = null,
        val messages: Array<String>? = null
): Parcelable {

    fun format(): String {
        // Joins the messages with commas, so ["a","b"] gives "a,b"; when messages is null, %s
        // renders the text "null".
        return String.format("%s", messages?.joinToString(","))
    }

    // Compares the messages by content rather than by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PLYApiError

        if (code != other.code) return false
        // Two null arrays count as equal, while exactly one null counts as unequal.
        if (messages != null) {
            if (other.messages == null) return false
            if (!messages.contentEquals(other.messages)) return false
        } else if (other.messages != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code?.hashCode() ?: 0
        // contentHashCode matches the content-based equals, so equal errors land in the same hash
        // bucket.
        result = 31 * result + (messages?.contentHashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(code)
        out.writeStringArray(messages)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PLYApiError> = object : Parcelable.Creator<PLYApiError> {

            /** Static method for internal use  */
            override fun createFromParcel(parcel: Parcel): PLYApiError {
                // createStringArray returns null when a null array was written, keeping a missing
                // messages list null.
                return PLYApiError(parcel.readString(), parcel.createStringArray())
            }

            /** Static method for internal use  */
            override fun newArray(size: Int): Array<PLYApiError?> {
                return arrayOfNulls(size)
            }
        }
    }
}
