/*
 * Adds a fixed sequence of plugin instances to a FlutterEngine's plugin registry. For each entry,
 * registerWith builds a new instance and hands it to flutterEngine.getPlugins().add, then moves to
 * the next entry whether or not that worked. The class keeps no state beyond its log tag, so every
 * call builds new instances. The only record of a failed entry is an error log line under that
 * tag.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;

import c7.m_2;

import df.e0_2;

import ig.e_2;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

import nh.n_2;

import of.b0_2;

import og.w_2;

import ph.h_2;

import v3.c_2;

import io.flutter.Log;

import wm.d_2;

@Keep
public final class GeneratedPluginRegistrant {
  /**
   * Passed as the first argument to Log.e on every failure, so all registration failures share one
   * tag.
   */
  private static final String TAG = "GeneratedPluginRegistrant";
  /**
   * Each plugin gets its own try block, so one plugin failing leaves the rest in place. Plugins
   * are listed in alphabetical order of their package names and are handed to flutterEngine.getPlugins().add
   * in that order.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    // The constructor call sits inside the try, so an exception from building the plugin is caught
    // as well as one from add; add then never runs and nothing is added for this entry.
    try {
      flutterEngine.getPlugins().add(new com.adjust.sdk.flutter.AdjustSdk());
    } catch (Exception e) {
      // Failures are only logged: registerWith still returns normally, so its caller cannot learn
      // from it that any plugin is missing.
      Log.e(
          TAG,
          "Error registering plugin adjust_sdk, com.adjust.sdk.flutter.AdjustSdk",
          e);
    }
    // Only Exception is caught. An Error, such as a class that cannot be linked at run time,
    // escapes this block and ends registerWith, leaving this entry and every later one
    // unregistered.
    try {
      flutterEngine.getPlugins().add(new com.example.admob_native_plugin.AdmobNativePlugin());
    } catch (Exception e) {
      // The message pairs a plugin package name with a class name, and e goes in as the last
      // argument so the log entry carries the exception with its stack trace.
      Log.e(
          TAG,
          "Error registering plugin admob_native_plugin, com.example.admob_native_plugin.AdmobNativePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.app_checker.AppsCheckerAndroidPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin app_checker, com.example.app_checker.AppsCheckerAndroidPlugin",
          e);
    }
    // If flutterEngine is null, getPlugins() throws NullPointerException here and in every other
    // block. That is an Exception, so each one is logged and registerWith returns with nothing
    // added.
    try {
      flutterEngine.getPlugins().add(new nf.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin app_settings, com.spencerccf.app_settings.AppSettingsPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new c6.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin appinio_social_share, com.appinio.socialshare.appinio_social_share.AppinioSocialSharePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.applovin.applovin_max.AppLovinMAX());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin applovin_max, com.applovin.applovin_max.AppLovinMAX",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.ryanheise.audioservice.AudioServicePlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin audio_service, com.ryanheise.audioservice.AudioServicePlugin",
          e);
    }
    try {
      // Short names like e0_2 resolve through the imports at the top; removing one of those
      // imports stops the whole file from compiling, not just this entry.
      flutterEngine.getPlugins().add(new e0_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin audio_session, com.ryanheise.audio_session.AudioSessionPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new d_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin audioplayers_android, xyz.luan.audioplayers.AudioplayersPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new e_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin connectivity_plus, dev.fluttercommunity.plus.connectivity.ConnectivityPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new jg.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin device_info_plus, dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin",
          e);
    }
    // Blocks are independent, so a new plugin needs a block of its own; putting two adds under one
    // try would let the first failure skip the second.
    try {
      flutterEngine.getPlugins().add(new com.mr.flutter.plugin.filepicker.FilePickerPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin file_picker, com.mr.flutter.plugin.filepicker.FilePickerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new n_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin firebase_analytics, io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new h_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin firebase_app_installations, io.flutter.plugins.firebase.installations.firebase_app_installations.FirebaseInstallationsPlugin",
          e);
    }
    // Each add happens only after every earlier block has run, so moving a block changes when its
    // plugin reaches the engine relative to the others.
    try {
      flutterEngine.getPlugins().add(new FlutterFirebaseCorePlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin firebase_core, io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin",
          e);
    }
    try {
      // A fully qualified name like this one needs no import, so this entry compiles independently
      // of the import list.
      flutterEngine.getPlugins().add(new io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin firebase_messaging, io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin",
          e);
    }
    try {
      // oh.e_2 must stay qualified because the simple name e_2 in this file already means the
      // imported ig.e_2, a different class.
      flutterEngine.getPlugins().add(new oh.e_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin firebase_remote_config, io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new ug.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_appauth, io.crossingthestreams.flutterappauth.FlutterAppauthPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new x5.b_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_displaymode, com.ajinasokan.flutterdisplaymode.DisplayModePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new xh.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_dynamic_icon, io.github.tastelessjolt.flutterdynamicicon.FlutterDynamicIconPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_inappwebview_android, com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_local_notifications, com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new rh.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_plugin_android_lifecycle, io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new q4.h_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_smartlook, com.Smartlook.Smartlook.flutter_smartlook.SmartlookPlugin",
          e);
    }
    try {
      // Likewise ol.d_2 is written out because d_2 alone is the imported wm.d_2; the same applies
      // to rg.d_2 and hg.d_2 below.
      flutterEngine.getPlugins().add(new ol.d_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_timezone, net.wolverinebeach.flutter_timezone.FlutterTimezonePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new gg.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin flutter_udid, de.gigadroid.flutter_udid.FlutterUdidPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new f7.e_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin gaimon, com.dimitridessus.gaimon.GaimonPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new GoogleMobileAdsPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin google_mobile_ads, io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new rg.d_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin home_widget, es.antonborri.home_widget.HomeWidgetPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new g7.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin image_gallery_saver, com.example.imagegallerysaver.ImageGallerySaverPlugin",
          e);
    }
    // Nothing in this method keeps a reference to the new plugin; add is the only place the
    // instance goes.
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.imagepicker.ImagePickerPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin image_picker_android, io.flutter.plugins.imagepicker.ImagePickerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.inapppurchase.InAppPurchasePlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin in_app_purchase_android, io.flutter.plugins.inapppurchase.InAppPurchasePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new hg.d_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin in_app_review, dev.britannio.in_app_review.InAppReviewPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new ng.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin isar_flutter_libs, dev.isar.isar_flutter_libs.IsarFlutterLibsPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new y5.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin media_kit_libs_android_video, com.alexmercerind.media_kit_libs_android_video.MediaKitLibsAndroidVideoPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new z5.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin media_kit_video, com.alexmercerind.media_kit_video.MediaKitVideoPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.misano.flutter.sdk.MisanoFlutterSdkPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin misano_flutter_sdk, com.misano.flutter.sdk.MisanoFlutterSdkPlugin",
          e);
    }
    try {
      // w_2 here is the imported og.w_2.
      flutterEngine.getPlugins().add(new w_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin mobile_scanner, dev.steenbakker.mobile_scanner.MobileScannerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new c_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin music_kit, app.misi.music_kit.MusicKitPlugin",
          e);
    }
    try {
      // kg.c_2 is qualified because c_2 alone means the imported v3.c_2; re.c_2 and lg.c_2 below
      // follow the same rule.
      flutterEngine.getPlugins().add(new kg.c_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin package_info_plus, dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.pathprovider.PathProviderPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin path_provider_android, io.flutter.plugins.pathprovider.PathProviderPlugin",
          e);
    }
    try {
      // m_2 here is the imported c7.m_2, which is not the m_2 type that VirtualDisplayController
      // uses for its render target in io.flutter.plugin.platform.
      flutterEngine.getPlugins().add(new m_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin permission_handler_android, com.baseflow.permissionhandler.PermissionHandlerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.fenteno.sample.player.fenteno_android_player.FentenoAndroidPlayerPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin fenteno_android_player, io.fenteno.sample.player.fenteno_android_player.FentenoAndroidPlayerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.fenteno.fenteno_flutter.FentenoFlutterPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin fenteno_flutter, io.fenteno.fenteno_flutter.FentenoFlutterPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.fenteno.sample.google.fenteno_google.FentenoGooglePlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin fenteno_google, io.fenteno.sample.google.fenteno_google.FentenoGooglePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new re.c_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin pusher_channels_flutter, com.pusher.channels_flutter.PusherChannelsFlutterPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new y3.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin rive_common, app.rive.rive.RivePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new u5.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin screen_brightness_android, com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new n8.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin screenshot_callback, com.flutter.moum.screenshot_callback.ScreenshotCallbackPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.sentry.flutter.SentryFlutterPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin sentry_flutter, io.sentry.flutter.SentryFlutterPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new lg.c_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin share_plus, dev.fluttercommunity.plus.share.SharePlusPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.aboutyou.dart_packages.sign_in_with_apple.SignInWithApplePlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin sign_in_with_apple, com.aboutyou.dart_packages.sign_in_with_apple.SignInWithApplePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new dev.brivelix.spotify_auth_plugin.SpotifyAuthPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin spotify_auth_plugin, dev.brivelix.spotify_auth_plugin.SpotifyAuthPlugin",
          e);
    }
    try {
      // b0_2 is the imported of.b0_2.
      flutterEngine.getPlugins().add(new b0_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin sqflite, com.tekartik.sqflite.SqflitePlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutterPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin storyly_monetization_flutter, com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutterPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new jl.a_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin uni_links, name.avioli.unilinks.UniLinksPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.urllauncher.UrlLauncherPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin url_launcher_android, io.flutter.plugins.urllauncher.UrlLauncherPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new VideoPlayerPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin video_player_android, io.flutter.plugins.videoplayer.VideoPlayerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new qe.b_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin volume_controller, com.kurenai7968.volume_controller.VolumeControllerPlugin",
          e);
    }
    try {
      flutterEngine.getPlugins().add(new mg.b_2());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin wakelock_plus, dev.fluttercommunity.plus.wakelock.WakelockPlusPlugin",
          e);
    }
    // After this last block registerWith returns, having tried every entry once in listed order,
    // unless an Error escaped an earlier block.
    try {
      flutterEngine.getPlugins().add(new WebViewFlutterPlugin());
    } catch (Exception e) {
      Log.e(
          TAG,
          "Error registering plugin webview_flutter_android, io.flutter.plugins.webviewflutter.WebViewFlutterPlugin",
          e);
    }
  }
}
