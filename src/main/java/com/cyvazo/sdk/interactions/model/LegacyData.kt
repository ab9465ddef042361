package com.cyvazo.sdk.interactions.model

import android.graphics.Rect

/**
 * Where an interaction happened: the activity and the view under it (its area on the screen, id
 * and class name).
 */
class LegacyData(
    val activityName: String,
    val viewFrame: Rect,
    val viewId: String?,
    val viewName: String?
)
