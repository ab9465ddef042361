/*
 * Models a product with optional name and icon, its plans and optional Android conditions, which
 * can be read from serialized data, flattened into a map, or written to an Android Parcel.
 * writeToParcel and Creator.createFromParcel must keep the same field order: id, vendorId, name,
 * icon flag and icon, plan count and plans, then conditions flag and conditions.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYProduct(
    val id: String,
    @SerialName(value = "vendor_id")
    val vendorId: String,
    val name: String? = null,
    val icon: PLYImage? = null,
    val plans: List<PLYPlan> = listOf(),
    @SerialName(value = "android")
    val conditions: PLYConditions? = null
) : Parcelable {

    /**
     * Leaves out icon, keeps only the terms of conditions, and maps each plan through its own
     * toMap.
     */
    fun toMap(): Map<String, Any?> = hashMapOf<String, Any?>().apply {
        put("id", id)
        put("name", name)
        put("vendorId", vendorId)
        put("conditions", conditions?.terms)
        put("plans", plans.map { it.toMap() })
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(vendorId)
        out.writeString(name)
        // Writes 1 and then the icon, or just 0, so the reader knows whether an icon follows.
        icon?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: out.writeInt(0)

        // The count comes first so the reader knows how many plans to read, e.g. 2 means two plan
        // records follow.
        out.writeInt(plans.size)
        plans.forEach {
            it.writeToParcel(out, flags)
        }
        conditions?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: out.writeInt(0)
    }

    class Creator : Parcelable.Creator<PLYProduct> {
        override fun createFromParcel(parcel: Parcel): PLYProduct {
            // Relies on id and vendorId having been written from non-null fields; a null here
            // throws.
            val id = parcel.readString()!!
            val vendorId = parcel.readString()!!
            val name = parcel.readString()
            val icon: PLYImage? = if (parcel.readInt() == 0) null else PLYImage.CREATOR.createFromParcel(parcel)
            val numberOfPlans = parcel.readInt()
            val plans = ArrayList<PLYPlan>(numberOfPlans)
            for (i in 0 until numberOfPlans) {
                plans.add(PLYPlan.CREATOR.createFromParcel(parcel))
            }
            // Any non-zero flag means conditions follow, matching the 1 that writeToParcel writes.
            val conditions = if (parcel.readInt() != 0) PLYConditions.CREATOR.createFromParcel(parcel) else null
            return PLYProduct(id, vendorId, name, icon, plans, conditions)
        }

        override fun newArray(size: Int): Array<PLYProduct?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYProduct> = Creator()
    }
}
