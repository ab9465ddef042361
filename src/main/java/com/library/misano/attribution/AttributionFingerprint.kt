package com.library.misano.attribution

import com.google.gson.annotations.SerializedName

/**
 * Device fingerprint sent with the attribution request, in the order the repository builds it.
 */
data class AttributionFingerprint(
    @SerializedName("platform")
    val platform: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("is_tablet")
    val isTablet: Boolean,
    @SerializedName("is_mobile")
    val isMobile: Boolean,
    @SerializedName("is_desktop")
    val isDesktop: Boolean,
    @SerializedName("color_depth")
    val colorDepth: Int,
    @SerializedName("pixel_ratio")
    val pixelRatio: Float,
    @SerializedName("cores")
    val cores: Int,
    @SerializedName("screen_height")
    val screenHeight: Int,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("locales")
    val locales: List<String>,
    @SerializedName("max_touch_points")
    val maxTouchPoints: Int,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("timezone_offset")
    val timezoneOffset: Int,
    @SerializedName("screen_width")
    val screenWidth: Int
)
