/*
 * Exposes a view group's clipToPadding flag as an inline extension property, with true as the
 * fallback.
 */
package com.cyvazo.sdk.wireframe

import android.view.ViewGroup

internal inline
val ViewGroup.isClipToPadding
    get() = clipToPadding ?: true
