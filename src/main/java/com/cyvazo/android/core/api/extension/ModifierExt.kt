/*
 * Appends a SmartlookDrawModifier carrying the optional id and sensitivity flag to the end of a
 * Compose modifier chain.
 */
package com.cyvazo.android.core.api.extension

import androidx.compose.ui.Modifier
import com.cyvazo.sdk.wireframe.canvas.compose.SmartlookDrawModifier

fun Modifier.smartlook(
    id: String? = null,
    isSensitive: Boolean? = null
): Modifier {
    return this then SmartlookDrawModifier(id, isSensitive)
}
