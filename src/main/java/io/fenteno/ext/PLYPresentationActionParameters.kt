/*
 * Holds the optional target of a presentation action (a link, title, plan, subscription or promo
 * offer, presentation and placement strings, and a close-all flag) so it can travel inside a
 * Parcel. writeToParcel and Creator.createFromParcel must handle the fields in exactly the same
 * order. Each nullable nested model is preceded by an int marker: 0 means absent, and 1 means the
 * model's own fields follow.
 */
package io.fenteno.ext

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

data class PLYPresentationActionParameters(
    val url: Uri? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val subscriptionOffer: PLYSubscriptionOffer? = null,
    val offer: PLYPromoOffer? = null,
    val presentation: String? = null,
    val placement: String? = null,
    val closeAll: Boolean = false
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeParcelable also stores the class name, which lets readParcelable rebuild the Uri
        // with the given class loader.
        out.writeParcelable(url, flags)
        out.writeString(title)
        // Writing 0 alone marks a missing plan; the reader checks this marker before calling
        // PLYPlan.CREATOR.
        if (plan == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            plan.writeToParcel(out, flags)
        }
        if (subscriptionOffer == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            subscriptionOffer.writeToParcel(out, flags)
        }
        if (offer == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            offer.writeToParcel(out, flags)
        }
        out.writeString(presentation)
        out.writeString(placement)
        // The Boolean is stored as 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(if (closeAll) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PLYPresentationActionParameters> {
        /**
         * Reads happen in write order; reordering either side shifts every later field.
         */
        override fun createFromParcel(parcel: Parcel): PLYPresentationActionParameters {
            return PLYPresentationActionParameters(
                parcel.readParcelable(PLYPresentationActionParameters::class.java.classLoader),
                parcel.readString(),
                if (parcel.readInt() == 0) null else PLYPlan.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else PLYSubscriptionOffer.CREATOR.createFromParcel(
                    parcel
                ),
                if (parcel.readInt() == 0) null else PLYPromoOffer.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<PLYPresentationActionParameters?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationActionParameters> = Creator()
    }
}
