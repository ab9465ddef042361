package io.flutter.plugins;

import androidx.annotation.Keep;

import c7.m_2;

import df.e0_2;

import ig.e_2;

import io.flutter.embedding.engine.a_2;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

import nh.n_2;

import of.b0_2;

import og.w_2;

import ph.h_2;

import v3.c_2;

import vg.b_2;

import wm.d_2;

/**
 * Keep stops code shrinking from removing or renaming this class and registerWith, which are
 * looked up by name.
 */
@Keep
public final class GeneratedPluginRegistrant {
  /**
   * Passed as the first argument to b_2.c on every failure, so all registration failures share one
   * tag.
   */
  private static final String TAG = "GeneratedPluginRegistrant";
  /**
   * Each plugin gets its own try block, so one plugin failing leaves the rest in place. Plugins
   * are listed in alphabetical order of their package names and are handed to flutterEngine.q().g
   * in that order.
   */
  public static void registerWith(a_2 flutterEngine) {
    // The plugin is constructed inside the try, so an exception from its constructor is caught as
    // well as one thrown by g.
    try {
      flutterEngine.q().g(new com.adjust.sdk.flutter.AdjustSdk());
    } catch (Exception e) {
      // The message names the plugin package and its full class name, so a failure can be traced
      // even where the instance is created from a short imported type.
      b_2.c(
          TAG,
          "Error registering plugin adjust_sdk, com.adjust.sdk.flutter.AdjustSdk",
          e);
    }
    try {
      flutterEngine.q().g(new com.example.admob_native_plugin.AdmobNativePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin admob_native_plugin, com.example.admob_native_plugin.AdmobNativePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.example.app_checker.AppsCheckerAndroidPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin app_checker, com.example.app_checker.AppsCheckerAndroidPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new nf.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin app_settings, com.spencerccf.app_settings.AppSettingsPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new c6.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin appinio_social_share, com.appinio.socialshare.appinio_social_share.AppinioSocialSharePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.applovin.applovin_max.AppLovinMAX());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin applovin_max, com.applovin.applovin_max.AppLovinMAX",
          e);
    }
    try {
      flutterEngine.q().g(new com.ryanheise.audioservice.AudioServicePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin audio_service, com.ryanheise.audioservice.AudioServicePlugin",
          e);
    }
    try {
      // The type here comes from a short import; the message below gives the plugin it stands for.
      flutterEngine.q().g(new e0_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin audio_session, com.ryanheise.audio_session.AudioSessionPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new d_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin audioplayers_android, xyz.luan.audioplayers.AudioplayersPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new e_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin connectivity_plus, dev.fluttercommunity.plus.connectivity.ConnectivityPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new jg.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin device_info_plus, dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.mr.flutter.plugin.filepicker.FilePickerPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin file_picker, com.mr.flutter.plugin.filepicker.FilePickerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new n_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin firebase_analytics, io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new h_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin firebase_app_installations, io.flutter.plugins.firebase.installations.firebase_app_installations.FirebaseInstallationsPlugin",
          e);
    }
    try {
      // Imported types are instantiated the same way as fully qualified ones; only the spelling
      // differs.
      flutterEngine.q().g(new FlutterFirebaseCorePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin firebase_core, io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin firebase_messaging, io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new oh.e_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin firebase_remote_config, io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new ug.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_appauth, io.crossingthestreams.flutterappauth.FlutterAppauthPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new x5.b_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_displaymode, com.ajinasokan.flutterdisplaymode.DisplayModePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new xh.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_dynamic_icon, io.github.tastelessjolt.flutterdynamicicon.FlutterDynamicIconPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_inappwebview_android, com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_local_notifications, com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new rh.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_plugin_android_lifecycle, io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new q4.h_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_smartlook, com.Smartlook.Smartlook.flutter_smartlook.SmartlookPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new ol.d_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_timezone, net.wolverinebeach.flutter_timezone.FlutterTimezonePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new gg.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin flutter_udid, de.gigadroid.flutter_udid.FlutterUdidPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new f7.e_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin gaimon, com.dimitridessus.gaimon.GaimonPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new GoogleMobileAdsPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin google_mobile_ads, io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new rg.d_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin home_widget, es.antonborri.home_widget.HomeWidgetPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new g7.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin image_gallery_saver, com.example.imagegallerysaver.ImageGallerySaverPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.flutter.plugins.imagepicker.ImagePickerPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin image_picker_android, io.flutter.plugins.imagepicker.ImagePickerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.flutter.plugins.inapppurchase.InAppPurchasePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin in_app_purchase_android, io.flutter.plugins.inapppurchase.InAppPurchasePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new hg.d_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin in_app_review, dev.britannio.in_app_review.InAppReviewPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new ng.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin isar_flutter_libs, dev.isar.isar_flutter_libs.IsarFlutterLibsPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new y5.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin media_kit_libs_android_video, com.alexmercerind.media_kit_libs_android_video.MediaKitLibsAndroidVideoPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new z5.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin media_kit_video, com.alexmercerind.media_kit_video.MediaKitVideoPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.misano.flutter.sdk.MisanoFlutterSdkPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin misano_flutter_sdk, com.misano.flutter.sdk.MisanoFlutterSdkPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new w_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin mobile_scanner, dev.steenbakker.mobile_scanner.MobileScannerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new c_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin music_kit, app.misi.music_kit.MusicKitPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new kg.c_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin package_info_plus, dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.flutter.plugins.pathprovider.PathProviderPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin path_provider_android, io.flutter.plugins.pathprovider.PathProviderPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new m_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin permission_handler_android, com.baseflow.permissionhandler.PermissionHandlerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.fenteno.sample.player.fenteno_android_player.FentenoAndroidPlayerPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin fenteno_android_player, io.fenteno.sample.player.fenteno_android_player.FentenoAndroidPlayerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.fenteno.fenteno_flutter.FentenoFlutterPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin fenteno_flutter, io.fenteno.fenteno_flutter.FentenoFlutterPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.fenteno.sample.google.fenteno_google.FentenoGooglePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin fenteno_google, io.fenteno.sample.google.fenteno_google.FentenoGooglePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new re.c_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin pusher_channels_flutter, com.pusher.channels_flutter.PusherChannelsFlutterPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new y3.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin rive_common, app.rive.rive.RivePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new u5.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin screen_brightness_android, com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new n8.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin screenshot_callback, com.flutter.moum.screenshot_callback.ScreenshotCallbackPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.sentry.flutter.SentryFlutterPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin sentry_flutter, io.sentry.flutter.SentryFlutterPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new lg.c_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin share_plus, dev.fluttercommunity.plus.share.SharePlusPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.aboutyou.dart_packages.sign_in_with_apple.SignInWithApplePlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin sign_in_with_apple, com.aboutyou.dart_packages.sign_in_with_apple.SignInWithApplePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new dev.brivelix.spotify_auth_plugin.SpotifyAuthPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin spotify_auth_plugin, dev.brivelix.spotify_auth_plugin.SpotifyAuthPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new b0_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin sqflite, com.tekartik.sqflite.SqflitePlugin",
          e);
    }
    try {
      flutterEngine.q().g(new com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutterPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin storyly_monetization_flutter, com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutterPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new jl.a_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin uni_links, name.avioli.unilinks.UniLinksPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new io.flutter.plugins.urllauncher.UrlLauncherPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin url_launcher_android, io.flutter.plugins.urllauncher.UrlLauncherPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new VideoPlayerPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin video_player_android, io.flutter.plugins.videoplayer.VideoPlayerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new qe.b_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin volume_controller, com.kurenai7968.volume_controller.VolumeControllerPlugin",
          e);
    }
    try {
      flutterEngine.q().g(new mg.b_2());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin wakelock_plus, dev.fluttercommunity.plus.wakelock.WakelockPlusPlugin",
          e);
    }
    // The last registration; registerWith returns normally even if every plugin failed.
    try {
      flutterEngine.q().g(new WebViewFlutterPlugin());
    } catch (Exception e) {
      b_2.c(
          TAG,
          "Error registering plugin webview_flutter_android, io.flutter.plugins.webviewflutter.WebViewFlutterPlugin",
          e);
    }
  }
}
