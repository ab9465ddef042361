package com.fentavio.storyly.util

import android.content.res.Resources
import android.util.TypedValue
import org.json.JSONArray
import org.json.JSONObject

/** Density-independent pixels to whole pixels on this device (fractions are dropped). */
internal fun Float.dpToPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()

/** The array's objects in order. */
internal operator fun JSONArray.iterator(): Iterator<JSONObject> =
    (0 until length()).asSequence().map { getJSONObject(it) }.iterator()
