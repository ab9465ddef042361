package com.cyvazo.sdk.wireframe.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A simple representation of a class.
 *
 * @param className Name of the class.
 * @param ancestors Names of the ancestors of the class.
 * @param isInternal Whether the class is the SDK's own class.
 */
@Parcelize
data class ClassDefinition(
    val className: String,
    val ancestors: List<String>,
    val isInternal: Boolean
) : Parcelable
