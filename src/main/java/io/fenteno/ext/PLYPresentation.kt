/*
 * Holds one presentation's identifiers, plans, metadata and view properties, builds its view
 * through Fenteno.getPresentationView, turns itself into a map, and passes through an Android
 * Parcel. writeToParcel and createFromParcel must write and read the same fields in the same
 * order, or every later field is read wrongly. Metadata travels as JSON text through
 * PLYJsonProvider.json, while plans and view properties use their own parcel code.
 */
package io.fenteno.ext

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.presentation.PLYPresentationView
import java.util.ArrayList
import kotlinx.serialization.encodeToString

data class PLYPresentation(
    val id: String? = null,
    val placementId: String? = null,
    val audienceId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val language: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val plans: List<PLYPresentationPlan> = emptyList(),
    val metadata: PLYPresentationMetadata? = null,
    val backgroundColor: String? = null,

    internal val internalId: String? = null,
    internal val internalPlacementId: String? = null,
    internal val internalAudienceId: String? = null,
    internal val internalAbTestId: String? = null,
    internal val internalAbTestVariantId: String? = null,
    internal val properties: PLYPresentationViewProperties? = null

) : Parcelable {

    /**
     * Build presentation view
     * @param context context for view creation
     * @param viewProperties properties to use instead of the presentation's own
     * @param callback Return product view result & selected plan
     * @return PLYPresentationView, or null when the presentation type has no view
     */
    fun buildView(
        context: Context,
        viewProperties: PLYPresentationViewProperties? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ) = (viewProperties ?: properties ?: PLYPresentationViewProperties(
        placementId = placementId,
        contentId = id
    )).let { properties ->
        when (type) {
            // Only NORMAL and FALLBACK presentations get a view; any other type makes buildView
            // return null.
            PLYPresentationType.NORMAL,
            PLYPresentationType.FALLBACK -> {
                // The copy always sets placementId and contentId to this presentation's own
                // values, even when the caller passed other properties. cachedPresentationId is
                // set on that copy, not on the object it was copied from.
                Fenteno.getPresentationView(context, properties.copy(placementId = placementId, contentId = id).apply { cachedPresentationId = id }, callback)
            }
            else -> null
        }
    }

    /**
     * The map leaves out metadata, backgroundColor, properties and the internal fields, and holds
     * type and plans as objects rather than text.
     */
    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "id" to id,
            "placementId" to placementId,
            "audienceId" to audienceId,
            "abTestId" to abTestId,
            "abTestVariantId" to abTestVariantId,
            "language" to language,
            "type" to type,
            "plans" to plans
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(placementId)
        dest.writeString(audienceId)
        dest.writeString(abTestId)
        dest.writeString(abTestVariantId)
        dest.writeString(language)
        dest.writeString(type.name)
        // The count goes first, so the reader knows how many plans to read before backgroundColor.
        dest.writeInt(plans.size)
        for (plan in plans) {
            plan.writeToParcel(dest, flags)
        }
        dest.writeString(backgroundColor)
        dest.writeString(internalId)
        dest.writeString(internalPlacementId)
        dest.writeString(internalAudienceId)
        dest.writeString(internalAbTestId)
        dest.writeString(internalAbTestVariantId)
        // The 1 or 0 flag tells createFromParcel whether a properties block follows.
        properties?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        // The metadata goes as its JSON text, or null when there is none.
        dest.writeString(metadata?.let { PLYJsonProvider.json.encodeToString(it) })
    }

    /**
     * The companion object is named CREATOR, so PLYPresentation.CREATOR is the creator that
     * Android's Parcelable contract looks for.
     */
    companion object CREATOR : Parcelable.Creator<PLYPresentation> {
        override fun createFromParcel(parcel: Parcel): PLYPresentation {
            return PLYPresentation(
                id = parcel.readString(),
                placementId = parcel.readString(),
                audienceId = parcel.readString(),
                abTestId = parcel.readString(),
                abTestVariantId = parcel.readString(),
                language = parcel.readString(),
                type = PLYPresentationType.valueOf(parcel.readString()!!),
                plans = ArrayList<PLYPresentationPlan>().apply {
                    // This reads the plan count written by writeToParcel, then that many plans;
                    // with a count of 0 the list stays empty.
                    val size = parcel.readInt()
                    for (i in 0 until size) {
                        add(PLYPresentationPlan.CREATOR.createFromParcel(parcel))
                    }
                },
                backgroundColor = parcel.readString(),
                internalId = parcel.readString(),
                internalPlacementId = parcel.readString(),
                internalAudienceId = parcel.readString(),
                internalAbTestId = parcel.readString(),
                internalAbTestVariantId = parcel.readString(),
                properties = if (parcel.readInt() != 0) {
                    PLYPresentationViewProperties.CREATOR.createFromParcel(parcel)
                } else {
                    null
                },
                metadata = parcel.readString()?.let { PLYJsonProvider.json.decodeFromString<PLYPresentationMetadata>(it) }
            )
        }

        override fun newArray(size: Int): Array<PLYPresentation?> {
            return arrayOfNulls(size)
        }
    }

}
