/*
 * Holds the options for showing a presentation: identifiers that pick what to show, close-button
 * and color settings, and load and close callbacks. It passes between Android components as a
 * Parcelable, but only the strings and the close-button flag survive that trip. The secondary
 * constructors fill the primary one by position, so reordering the primary parameters means
 * updating each of them.
 */
package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan

data class PLYPresentationViewProperties(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val onLoaded: ((Boolean) -> Unit)? = null,
    val onClose: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null
) : Parcelable {

    @JvmOverloads
    constructor(onLoaded: ((Boolean) -> Unit), onClose: (() -> Unit), displayCloseButton: Boolean = true) : this(
        null,
        null,
        null,
        null,
        null,
        displayCloseButton,
        onLoaded,
        onClose,
        null,
        null
    )

    constructor(onClose: (() -> Unit)) : this(
        null,
        null,
        null,
        null,
        null,
        true,
        null,
        onClose,
        null,
        null
    )

    /**
     * Selects content by identifiers only: the close button stays shown and no callbacks are set.
     */
    @JvmOverloads
    constructor(placementId: String? = null, presentationId: String, contentId: String? = null) : this(
        placementId,
        presentationId,
        null,
        null,
        contentId,
        true,
        null,
        null,
        null,
        null
    )

    /**
     * Declared outside the constructor, so equals, copy and the parcel all ignore it, and copies
     * or unparceled instances start with null.
     */
    internal var resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    override fun describeContents(): Int {
        return 0
    }

    // Callbacks are not written to the parcel
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(placementId)
        out.writeString(presentationId)
        out.writeString(productId)
        out.writeString(planId)
        out.writeString(contentId)
        out.writeInt(if(displayCloseButton) 1 else 0)
        out.writeString(backgroundColor)
        out.writeString(progressColor)
    }

    internal var cachedPresentationId: String? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationViewProperties> = object :
            Parcelable.Creator<PLYPresentationViewProperties> {
            override fun createFromParcel(parcel: Parcel): PLYPresentationViewProperties {
                // Reads fields in exactly the order writeToParcel writes them and turns the int
                // back into the boolean. Both callbacks come back null.
                return PLYPresentationViewProperties(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    null,
                    null,
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<PLYPresentationViewProperties?> {
                return arrayOfNulls(size)
            }
        }
    }

}
