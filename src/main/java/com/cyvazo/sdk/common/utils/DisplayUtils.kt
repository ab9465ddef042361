/*
 * Converts dp to pixels by the system display density: 10 dp at density 2.0 gives 20.
 */
package com.cyvazo.sdk.common.utils

import android.content.res.Resources

internal fun dpToPxF(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
