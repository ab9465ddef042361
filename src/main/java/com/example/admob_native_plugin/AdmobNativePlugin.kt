package com.example.admob_native_plugin

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Loads and shows AdMob interstitials for Flutter and reports ad events back over the channel.
 */
class AdmobNativePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public lateinit var channel : MethodChannel;
  private var context: Context? = null
  private lateinit var activity: Activity

  // Keep the currently loaded ad (only the most recent ad can be loaded)
  var loadedAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must use this same channel name.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "admob_native_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "loadInterstitial") {
      // When this method is called from Flutter, load the ad from AdMob
      val adUnitID = call.argument<String?>("adUnitId")
      if (adUnitID != null) {
        val adRequest = AdRequest.Builder().build()
        // activity is lateinit, so this throws if no activity has attached yet.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity,
          adUnitID,
          adRequest,
          object : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {

            override fun onAdFailedToLoad(adError: LoadAdError) {
              // Invoke the delegate from Flutter when the ad failed to load
              // adFailToLoad is handled in the delegate on the Flutter side
              channel.invokeMethod("adFailToLoad", "")
              // Both load outcomes answer with null. Flutter learns success or failure only from
              // the channel events.
              result.success(null)
            }

            // A newer load replaces any earlier ad held here.
            override fun onAdLoaded(ad: com.google.android.gms.ads.interstitial.InterstitialAd) {
              // Invoke the delegate from Flutter when the ad was loaded
              // adLoadSuccessfuly is handled in the delegate on the Flutter side
              channel.invokeMethod("adLoadSuccessfuly", "")

              // Save the loaded ad to be used when the Flutter app invokes showInterstitial
              loadedAd = ad

              // Return null when finished successfully loading the interstitial
              result.success(null)
            }
          })
      } else {
        result.error("INVALID_ARGUMENT", "adUnitId is required", null)
      }

    }
    else if (call.method == "showInterstitial") {
      if (loadedAd != null) {
        // The callback is set again on each show call, so it captures this call's result and
        // answers that pending call.
        loadedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {

          override fun onAdDismissedFullScreenContent() {
            println("Ad was dismissed.")
            // Return null when finished successfully showing the interstitial
            result.success(null)
          }

          override fun onAdClicked() {
            channel.invokeMethod("adClick", "")
          }

          override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            println("Ad failed to show.")
            // Invoke the delegate from Flutter when the ad failed to present
            channel.invokeMethod("adFailPresent", "")
            result.success(null)
          }

          // Presenting does not answer the call. The result stays open until the ad is dismissed
          // or fails to show.
          override fun onAdShowedFullScreenContent() {
            // Invoke the delegate from Flutter when the ad is about to present
            channel.invokeMethod("adWillPresent", "")
            println("Ad showed.")
          }
        }
      }
      // Present the interstitial
      val currentActivity = activity
      // show() returns Unit, so the elvis branch runs only when no ad is loaded and answers at
      // once. Otherwise the result is answered later by the dismiss or show-failure callback.
      loadedAd?.show(currentActivity) ?: result.success(null)
    }
  }



  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  override fun onDetachedFromActivity() {}
}
