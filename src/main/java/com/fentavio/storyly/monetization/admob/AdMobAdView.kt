/*
 * Wraps one AdMob native ad as a StorylyAdView. The init block adds the container, builds a
 * request with optional adapter extras and starts loading. The native-ad callback stores the ad
 * through replaceNativeAd, and the listener's onAdLoaded binds media, AdChoices and the stored ad
 * to the native ad view. load then attaches the native layout and returns a display time. pause,
 * resume and reset drive the ad's video controller, destroy releases the ad, and getCustomData
 * exposes ad fields keyed by @{...} tokens.
 */
package com.fentavio.storyly.monetization.admob

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import com.fentavio.storyly.ad.StorylyAdView
import com.fentavio.storyly.monetization.databinding.AdContainerBinding
import com.fentavio.storyly.monetization.databinding.NativeAdBinding
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal class AdMobAdView(
    context: Context,
    adMobAdUnitId: String,
    adRequestExtras: Bundle?,
    onAdLoaded: (StorylyAdView) -> Unit,
    onAdLoadFailed: () -> Unit
) : StorylyAdView(context) {
    private val containerBinding = AdContainerBinding.inflate(
        LayoutInflater.from(context)
    )

    /**
     * Null until an ad arrives and again after destroy; every getter below falls back when it is
     * null.
     */
    private var nativeAd: NativeAd? = null

    /**
     * Inflated up front but only placed in the container by load.
     */
    private val nativeAdBinding = NativeAdBinding.inflate(
        LayoutInflater.from(context)
    )

    init {
        addView(containerBinding.root)

        val adRequest = AdRequest.Builder().apply {
            adRequestExtras?.let {
                // Extras are attached for the AdMob adapter only when a bundle was given.
                addNetworkExtrasBundle(AdMobAdapter::class.java, it)
            }
        }.build()

        val adLoader = AdLoader.Builder(context, adMobAdUnitId)
            .forNativeAd { nativeAd ->
                replaceNativeAd(this, nativeAd)
            }
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(false)
                            .build()
                    ).build()
            ).withAdListener(
                object : AdListener() {
                    // Click events are forwarded to onActionClicked when it is set.
                    override fun onAdClicked() {
                        super.onAdClicked()
                        println("[Storyly] [AdmobAdView] onAdClicked")
                        onActionClicked?.invoke()
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("[Storyly] [AdmobAdView] onAdLoaded")
                        // Binds whichever ad is stored at this moment; if none is stored, nothing
                        // is bound.
                        nativeAd?.let { nativeAd ->
                            nativeAdBinding.nativeAdView.mediaView = nativeAdBinding.mediaView

                            nativeAd.mediaContent?.let {
                                nativeAdBinding.mediaView.mediaContent = it
                            }

                            nativeAdBinding.nativeAdView.adChoicesView = nativeAdBinding.adChoicesView

                            nativeAdBinding.nativeAdView.setNativeAd(nativeAd)
                        }

                        // Success is reported even when no ad was stored to bind.
                        onAdLoaded(this@AdMobAdView)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        println("[Storyly] [AdmobAdView] onAdFailedToLoad:domain:${adError.domain}:code:${adError.code}:message:${adError.message}")
                        // Only a failure callback is sent; no ad is stored, so the getters keep
                        // their fallbacks.
                        onAdLoadFailed()
                    }
                }
            ).build()

        adLoader.loadAd(adRequest)
    }

    override fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun getCustomData(): Map<String, String?> {
        // Without an ad, no tokens are supplied at all.
        val nativeAd = nativeAd ?: return emptyMap()
        // Headline, icon, image, body and rating become null when this view has no children. The
        // remaining entries are not gated this way.
        return mapOf(
            "@{ad_headline}" to if (childCount == 0) null else nativeAd.headline,
            "@{ad_icon}" to if (childCount == 0) null else nativeAd.icon?.uri?.toString(),
            "@{ad_image}" to if (childCount == 0) null else nativeAd.images.getOrNull(0)?.uri?.toString(),
            "@{ad_body}" to if (childCount == 0) null else nativeAd.body,
            "@{ad_star_rating}" to if (childCount == 0) null else nativeAd.starRating?.toString(),
            "@{ad_star_rating_image}" to nativeAd.starRating?.let {
                // Thresholds are strict, so a rating of 4.2 picks the second image, and 3.0 or
                // less gives null.
                when {
                    it > 4.5 -> "https://cdn.example/admob/star_rating_5.png"
                    it > 4.0 -> "https://cdn.example/admob/star_rating_4_5.png"
                    it > 3.5 -> "https://cdn.example/admob/star_rating_4.png"
                    it > 3.0 -> "https://cdn.example/admob/star_rating_3_5.png"
                    else -> null
                }
            },
            "@{ad_store}" to nativeAd.store,
            "@{ad_price}" to nativeAd.price,
            "@{ad_advertiser}" to nativeAd.advertiser,
            "@{ad_cta_text}" to nativeAd.callToAction,
        )
    }

    /**
     * Falls back to a fixed icon URI when there is no ad or the ad has no icon.
     */
    override fun getIcon(): Uri = nativeAd?.icon?.uri
        ?: Uri.parse("https://cdn.example/admob/ad_header_icon.png")

    override fun getTitle(): String = nativeAd?.headline ?: ""

    override fun load(): Long {
        // Clearing first lets load run again: the native root is detached before being re-added,
        // which avoids adding a view that already has a parent.
        containerBinding.container.removeAllViews()
        containerBinding.container.addView(nativeAdBinding.root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // The media duration in seconds becomes milliseconds, so 12.5 gives 12500. A missing or
        // zero duration gives 7000.
        return (nativeAd?.mediaContent?.duration?.takeIf { it > 0 }?.times(1000))?.toLong() ?: 7_000
    }

    override fun pause() {
        // Does nothing when there is no ad or no video controller, as do reset and resume.
        nativeAd?.mediaContent?.videoController?.pause()
    }

    override fun reset() {
        nativeAd?.mediaContent?.videoController?.stop()
    }

    override fun resume() {
        nativeAd?.mediaContent?.videoController?.play()
    }

    override fun setLayers(layers: Map<String, View>) {
        (layers["cta"] as? FrameLayout)?.let {
            // Waits until the CTA layer is about to draw, then registers its first child, or null,
            // as the ad's call-to-action view.
            it.doOnPreDraw { _ ->
                nativeAdBinding.nativeAdView.callToActionView = it.children.firstOrNull()
            }
        }
    }

    companion object {
        fun replaceNativeAd(adMobAdView: AdMobAdView, nativeAd: NativeAd) {
            // Destroys the previous ad before storing the new one, so only the latest ad is held.
            adMobAdView.nativeAd?.destroy()
            adMobAdView.nativeAd = nativeAd
        }
    }
}
