/*
 * Inflates the native ad layout detached from any parent and finds the media and ad-choices views
 * inside it, so callers need no lookups of their own; nativeAdView is the root itself.
 */
package com.fentavio.storyly.monetization.databinding

import android.view.LayoutInflater
import com.fentavio.storyly.monetization.R
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

/** View binding of res/layout/native_ad.xml, whose root is the native ad view. */
class NativeAdBinding private constructor(
    val root: NativeAdView,
    val nativeAdView: NativeAdView,
    val mediaView: MediaView,
    val adChoicesView: AdChoicesView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): NativeAdBinding {
            val root = inflater.inflate(R.layout.native_ad, null, false) as NativeAdView
            // requireViewById throws IllegalArgumentException when an id is missing, so a layout
            // without either view fails here at inflate rather than later on first use.
            return NativeAdBinding(
                root,
                root,
                root.requireViewById<MediaView>(R.id.media_view),
                root.requireViewById<AdChoicesView>(R.id.ad_choices_view)
            )
        }
    }
}
