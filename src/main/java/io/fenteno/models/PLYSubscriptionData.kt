/*
 * Bundles a subscription with its plan and product so the three can be serialized, sent through an
 * Android Parcel or flattened into a map. Parceling delegates to each part in turn.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class PLYSubscriptionData(
    val data: PLYSubscription,
    val plan: PLYPlan,
    val product: PLYProduct
) : Parcelable {

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYSubscriptionData> = Creator()
    }

    class Creator : Parcelable.Creator<PLYSubscriptionData> {
        /**
         * Reads data, plan, then product, the same order writeToParcel writes them, because a
         * Parcel is read sequentially and swapping either sequence would misread the bytes.
         */
        override fun createFromParcel(parcel: Parcel): PLYSubscriptionData =
            PLYSubscriptionData(
                data = PLYSubscription.CREATOR.createFromParcel(parcel),
                plan = PLYPlan.CREATOR.createFromParcel(parcel),
                product = PLYProduct.CREATOR.createFromParcel(parcel)
            )

        override fun newArray(size: Int): Array<PLYSubscriptionData?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        data.writeToParcel(dest, flags)
        plan.writeToParcel(dest, flags)
        product.writeToParcel(dest, flags)
    }

    /**
     * Each value is that part's own toMap result, keyed by the property name.
     */
    fun toMap(): Map<String, Any> =
        hashMapOf<String, Any>(
            "data" to data.toMap(),
            "plan" to plan.toMap(),
            "product" to product.toMap()
        )
}
