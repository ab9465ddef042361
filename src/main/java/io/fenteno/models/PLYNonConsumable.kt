/*
 * Describes a non-consumable purchase that is read from JSON by kotlinx.serialization and exported
 * either as a map or through an Android Parcel. Nullable enums and the nested plan are parcelled
 * behind an int flag, 0 for null and 1 for present. The Creator must read the fields in exactly
 * the order writeToParcel writes them.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.StoreType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYNonConsumable(
    val id: String? = null,
    @SerialName("store_type")
    val storeType: StoreType? = null,
    @SerialName("purchase_token")
    val purchaseToken: String? = null,
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("content_id")
    val contentId: String? = null,
    val environment: PLYEnvironment? = null,
    val plan: PLYPlan? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYNonConsumable> = Creator()
    }

    class Creator : Parcelable.Creator<PLYNonConsumable> {
        override fun createFromParcel(parcel: Parcel): PLYNonConsumable {
            return PLYNonConsumable(
                id = parcel.readString(),
                storeType = if (parcel.readInt() == 0) null else StoreType.valueOf(parcel.readString()!!),
                purchaseToken = parcel.readString(),
                planId = parcel.readString(),
                contentId = parcel.readString(),
                environment = if (parcel.readInt() == 0) null else PLYEnvironment.valueOf(parcel.readString()!!),
                plan = if (parcel.readInt() == 0) null else PLYPlan.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<PLYNonConsumable?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builds a map whose keys mix camelCase and snake_case. The storeType appears under
     * subscriptionSource as its enum name, planId is left out, and the plan key is added only when
     * a plan exists.
     */
    fun toMap(): Map<String, Any?> {
        return hashMapOf<String, Any?>().apply {
            put("id", id)
            put("purchaseToken", purchaseToken)
            put("subscriptionSource", storeType?.name)
            put("content_id", contentId)
            put("environment", environment?.name)
            plan?.let {
                put("plan", plan.toMap())
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            if (storeType == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(storeType.name)
            }
            writeString(purchaseToken)
            writeString(planId)
            writeString(contentId)
            if (environment == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(environment.name)
            }
            // The presence flag comes before the plan's own fields so that the Creator knows
            // whether to call PLYPlan.CREATOR.
            writeInt(if (plan != null) 1 else 0)
            plan?.let {
                plan.writeToParcel(parcel, flags)
            }
        }
    }
}
