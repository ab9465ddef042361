/*
 * Bridges a Flutter app to MisanoSDK over one method channel, "misano_flutter_sdk", and six event
 * channels whose names start with "misano_flutter_sdk/". onAttachedToEngine registers the channels
 * and keeps the application context. onMethodCall then sends each named call to MisanoSDK and
 * answers it once. Results from asynchronous SDK callbacks, and pushed events, are posted through
 * a main-looper Handler before they reach Flutter. initializeSDK must run before MisanoSDK's
 * callback properties forward anything, and an event reaches Dart only while a Dart listener holds
 * that channel's sink. Private helpers turn SDK paywall and purchase types into maps of plain
 * values, and turn product maps back into SDK objects for purchase.
 */
package com.misano.flutter.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.library.misano.MisanoSDK
import com.library.misano.analytics.AppOpenSource
import com.library.misano.initialization.AdmobConfiguration
import com.library.misano.initialization.AppLovinConfiguration
import com.library.misano.initialization.IronSourceConfiguration
import com.library.misano.paywall.InAppPurchaseProduct
import com.library.misano.paywall.InAppPurchaseType
import com.library.misano.paywall.PaywallProduct
import com.library.misano.paywall.PaywallPurchaseResult
import com.library.misano.paywall.PaywallResult
import com.library.misano.paywall.PurchasedProduct
import com.library.misano.paywall.RestoreResult
import com.library.misano.paywall.SubscriptionPeriod
import com.library.misano.paywall.SubscriptionProduct
import com.library.misano.paywall.fenteno.FentenoPaywallProvider
import com.library.misano.paywall.fenteno.FentenoRunningMode
import com.library.misano.utils.SdkLogger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import java.math.BigDecimal

class MisanoFlutterSdkPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Assigned in onAttachedToEngine and read again in onDetachedFromEngine. Being lateinit, it
   * throws UninitializedPropertyAccessException if read before it is attached.
   */
  private lateinit var channel : MethodChannel
  private lateinit var paywallEventChannel: EventChannel
  private lateinit var conversionDataEventChannel: EventChannel
  private lateinit var deeplinkEventChannel: EventChannel
  private lateinit var purchaseCompletionEventChannel: EventChannel
  private lateinit var linkOpenedEventChannel: EventChannel
  private lateinit var showPaywallEventChannel: EventChannel
  /**
   * Holds the application context from the engine binding, not an activity. It stays null until
   * attach, and initializeSDK answers CONTEXT_NULL while it is null.
   */
  private var context: Context? = null
  /**
   * Each sink is set by its channel's onListen and cleared by onCancel, so it is non-null only
   * while a Dart stream is subscribed. Every send uses ?., so an event that arrives while the sink
   * is null is dropped, not queued.
   */
  private var paywallEventSink: EventChannel.EventSink? = null
  private var conversionDataEventSink: EventChannel.EventSink? = null
  private var deeplinkEventSink: EventChannel.EventSink? = null
  private var purchaseCompletionEventSink: EventChannel.EventSink? = null
  private var linkOpenedEventSink: EventChannel.EventSink? = null
  private var showPaywallEventSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("MisanoFlutterSdk", "=== onAttachedToEngine called ===")

    // The channel name must match the string the Dart side uses. Any mismatch makes every call
    // fail on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk")
    channel.setMethodCallHandler(this)

    paywallEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/paywall_events")
    // onListen runs when Dart subscribes, and the sink it gives is kept in a field that later SDK
    // callbacks read.
    paywallEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        paywallEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        paywallEventSink = null
      }
    })

    conversionDataEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/conversion_data_events")
    conversionDataEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        conversionDataEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        conversionDataEventSink = null
      }
    })

    deeplinkEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/deeplink_events")
    deeplinkEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Logs only whether a sink was supplied. It is used to check whether Dart subscribed
        // before initialize installed the deep link callback.
        Log.d("MisanoFlutterSdk", "=== DEEPLINK EventChannel.onListen called, eventSink: ${events != null}")
        deeplinkEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        Log.d("MisanoFlutterSdk", "=== DEEPLINK EventChannel.onCancel called")
        deeplinkEventSink = null
      }
    })

    purchaseCompletionEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/purchase_completion_events")
    purchaseCompletionEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        purchaseCompletionEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        purchaseCompletionEventSink = null
      }
    })

    linkOpenedEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/link_opened_events")
    linkOpenedEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        linkOpenedEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        linkOpenedEventSink = null
      }
    })

    // Carries the per-call events of showPaywallWithResult. Each event is tagged with that call's
    // callId so Dart can route it to the right pending call.
    showPaywallEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "misano_flutter_sdk/show_paywall_events")
    showPaywallEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        showPaywallEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        showPaywallEventSink = null
      }
    })

    // The context is stored only after every channel is registered, and initializeSDK is the only
    // reader.
    context = flutterPluginBinding.applicationContext
  }

  /**
   * Every branch must answer result exactly once, with success, error or notImplemented.
   * Synchronous branches answer on the calling thread. Branches that wait on SDK callbacks answer
   * inside mainHandler.post, because the callback thread is not known here.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        // Answers with the device's OS release string prefixed by "Android ".
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "restorePurchases" -> {
        try {
          // Success and failure both come back through result.success as a map tagged by "type".
          // Dart must check that field instead of expecting a platform error.
          MisanoSDK.restorePurchases { restoreResult ->
            mainHandler.post {
              result.success(restoreResultToMap(restoreResult))
            }
          }
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "restorePurchases failed", e)
          // An exception thrown while starting the call is reported in the same {"type": "error"}
          // shape. When the message is null, the exception's simple class name is sent, so a bare
          // NullPointerException arrives as "NullPointerException".
          mainHandler.post {
            result.success(mapOf("type" to "error", "message" to (e.message ?: e.javaClass.simpleName)))
          }
        }
      }
      "getCurrentExperiment" -> {
        // Answers with a map of id and variant, or with null when no experiment is set.
        val exp = MisanoSDK.getCurrentExperiment()
        if (exp != null) {
          result.success(mapOf("id" to exp.id, "variant" to exp.variant))
        } else {
          result.success(null)
        }
      }
      "getPurchases" -> {
        try {
          // The callback receives a kotlin.Result, so only one of onSuccess or onFailure runs and
          // the call gets exactly one reply. A failure becomes the GET_PURCHASES_FAILED error.
          MisanoSDK.getPurchases { r ->
            mainHandler.post {
              r.onSuccess { list ->
                result.success(list.map { purchasedProductToMap(it) })
              }
              r.onFailure { err ->
                result.error("GET_PURCHASES_FAILED", err.message ?: err.javaClass.simpleName, null)
              }
            }
          }
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "getPurchases failed", e)
          // Covers a throw from the getPurchases call itself, before any callback runs.
          result.error("GET_PURCHASES_FAILED", e.message, null)
        }
      }
      "screenViewed" -> {
        // Reads the argument named "event". logScreenName reads "screenName" instead.
        val screenName = call.argument<String>("event")
        if (screenName != null) {
          MisanoSDK.screenViewed(screenName)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "Event parameter is required", null)
        }
      }
      "forceNewSession" -> {
        MisanoSDK.forceNewSession()
        result.success(null)
      }
      "setAppOpenSource" -> {
        val sourceStr = call.argument<String>("source")
        if (sourceStr != null) {
          // Matching is case-sensitive. "PUSH" maps to PUSH, but "push" or any unknown string
          // falls to DEFAULT. Only a missing argument is rejected.
          val source = when (sourceStr) {
            "DEFAULT" -> AppOpenSource.DEFAULT
            "PUSH" -> AppOpenSource.PUSH
            "DEEPLINK" -> AppOpenSource.DEEPLINK
            else -> AppOpenSource.DEFAULT
          }
          MisanoSDK.setAppOpenSource(source)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "Source parameter is required", null)
        }
      }
      "clearExperiment" -> {
        MisanoSDK.clearExperiment()
        result.success(null)
      }
      "showPaywallWithResult" -> {
        val placementId = call.argument<String>("placementId")
        val callId = call.argument<String>("callId")
        // The return leaves onMethodCall after the error reply, so the SDK is never called and
        // result is not answered twice.
        if (placementId == null || callId == null) {
          result.error("INVALID_ARGUMENT", "placementId and callId are required", null)
          return
        }

        try {
          // onEvent can fire many times while the paywall is open, and each event goes to the
          // show-paywall stream. onResult answers the method call once with the final outcome.
          MisanoSDK.showPaywall(
            placementId = placementId,
            onEvent = { event, params ->
              mainHandler.post {
                // If no Dart listener is active, these events are dropped, but onResult still
                // answers the call. Null params are sent as an empty map, and other params pass
                // through sanitizeForFlutter.
                showPaywallEventSink?.success(
                  mapOf(
                    "callId" to callId,
                    "event" to event.name,
                    "params" to (params?.let { sanitizeForFlutter(it) } ?: emptyMap<String, Any>())
                  )
                )
              }
            },
            onResult = { paywallResult ->
              mainHandler.post {
                result.success(paywallResultToMap(paywallResult))
              }
            }
          )
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "showPaywallWithResult failed", e)
          mainHandler.post {
            // A throw while starting the paywall uses the same {"type": "error"} map as onResult
            // errors, so Dart handles both the same way.
            result.success(mapOf("type" to "error", "message" to (e.message ?: e.javaClass.simpleName)))
          }
        }
      }
      "logoutUser" -> {
        try {
          MisanoSDK.logoutUser()
          result.success(null)
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "logoutUser failed", e)
          result.error("LOGOUT_FAILED", e.message, null)
        }
      }
      "showPaywall" -> {
        val placementId = call.argument<String>("placementId")
        if (placementId == null) {
          result.error("INVALID_ARGUMENT", "placementId is required", null)
          return
        }
        try {
          // Answers as soon as showPaywall returns, not when the paywall closes. The outcome is
          // not reported here; showPaywallWithResult is the call that reports it.
          MisanoSDK.showPaywall(placementId)
          result.success(null)
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "showPaywall failed", e)
          result.error("SHOW_PAYWALL_FAILED", e.message, null)
        }
      }
      "reloadConfig" -> {
        MisanoSDK.reloadConfig()
        result.success(null)
      }
      "logSdkInitComplete" -> {
        MisanoSDK.logSdkInitComplete()
        result.success(null)
      }
      "setUserId" -> {
        val userId = call.argument<String>("userId")
        val createdAt = call.argument<Long>("createdAt")
        if (userId != null) {
          // createdAt is optional and is passed as null when absent. userId is required.
          MisanoSDK.setUserId(userId, createdAt)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "UserId parameter is required", null)
        }
      }
      "trackPushNotificationOpen" -> {
        MisanoSDK.trackPushNotificationOpen()
        result.success(null)
      }
      "setUserProperty" -> {
        val propertyName = call.argument<String>("propertyName")
        val propertyValue = call.argument<String>("propertyValue")
        // Both the name and the value must be present strings, or the call fails with
        // INVALID_ARGUMENT.
        if (propertyName != null && propertyValue != null) {
          MisanoSDK.setAnalyticsUserProperty(propertyName, propertyValue)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "propertyName and propertyValue parameters are required", null)
        }
      }
      "setExperimentData" -> {
        val expId = call.argument<String>("expId")
        val variant = call.argument<String>("variant")
        if (expId != null && variant != null) {
          MisanoSDK.setExperimentData(expId, variant)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "expId and variant parameters are required", null)
        }
      }
      "initialize" -> {
        // initializeSDK answers result itself, on every path.
        initializeSDK(call, result)
      }
      "generateInviteLink" -> {
        // Every argument here is optional and goes to the SDK as is, including null. There is no
        // local check.
        val inviteChannel = call.argument<String?>("channel")
        val campaign = call.argument<String?>("campaign")
        val referrerName = call.argument<String?>("referrerName")
        val referrerImageUrl = call.argument<String?>("referrerImageUrl")
        val referrerCustomerId = call.argument<String?>("referrerCustomerId")
        val baseDeepLink = call.argument<String?>("baseDeepLink")
        val brandDomain = call.argument<String?>("brandDomain")
        val customParams = call.argument<Map<String, String>?>("customParams")

        // No reply is sent here. The link or the error string arrives later through one of the two
        // callbacks, posted to the main thread. An error becomes INVITE_LINK_ERROR with the SDK's
        // text as its message.
        MisanoSDK.generateInviteLink(
          channel = inviteChannel,
          campaign = campaign,
          referrerName = referrerName,
          referrerImageUrl = referrerImageUrl,
          referrerCustomerId = referrerCustomerId,
          baseDeepLink = baseDeepLink,
          brandDomain = brandDomain,
          customParams = customParams,
          onSuccess = { link ->
            mainHandler.post { result.success(link) }
          },
          onError = { error ->
            mainHandler.post { result.error("INVITE_LINK_ERROR", error, null) }
          }
        )
      }
      "logScreenName" -> {
        val screenName = call.argument<String>("screenName")
        if (screenName != null) {
          // The screen name is sent as a plain event through trackEvent, unlike screenViewed,
          // which calls MisanoSDK.screenViewed.
          MisanoSDK.trackEvent(screenName)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "screenName parameter is required", null)
        }
      }
      "setDefaultExperiment" -> {
        // Takes no arguments and always answers success after the SDK call returns.
        MisanoSDK.setDefaultExperiment()
        result.success(null)
      }
      "getProducts" -> {
        try {
          // Each product is converted with paywallProductToMap. Dart can pass these maps back
          // unchanged to "purchase", which decodes that same shape.
          MisanoSDK.getProducts { r ->
            mainHandler.post {
              r.onSuccess { products ->
                result.success(products.map { paywallProductToMap(it) })
              }
              r.onFailure { err ->
                result.error("GET_PRODUCTS_FAILED", err.message ?: err.javaClass.simpleName, null)
              }
            }
          }
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "getProducts failed", e)
          result.error("GET_PRODUCTS_FAILED", e.message, null)
        }
      }
      "purchase" -> {
        // The product map is expected in the shape that paywallProductToMap produces, with an
        // outer "type" tag and an inner "product" map.
        val productMap = call.argument<Map<String, Any?>>("product")
        if (productMap == null) {
          result.error("INVALID_ARGUMENT", "product is required", null)
          return
        }

        // Decoding errors, such as a missing field, an unknown type or a bad enum name, are
        // answered as INVALID_ARGUMENT. The return keeps purchase from being called with no
        // product.
        val product = try {
          paywallProductFromMap(productMap)
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "purchase: invalid product payload", e)
          result.error("INVALID_ARGUMENT", "Invalid product payload: ${e.message}", null)
          return
        }

        try {
          // A kotlin.Result callback again. Success sends the mapped PaywallPurchaseResult, and
          // failure sends PURCHASE_FAILED.
          MisanoSDK.purchase(product) { r ->
            mainHandler.post {
              r.onSuccess { purchaseResult ->
                result.success(paywallPurchaseResultToMap(purchaseResult))
              }
              r.onFailure { err ->
                result.error("PURCHASE_FAILED", err.message ?: err.javaClass.simpleName, null)
              }
            }
          }
        } catch (e: Throwable) {
          Log.e("MisanoFlutterSdk", "purchase failed", e)
          result.error("PURCHASE_FAILED", e.message, null)
        }
      }
      "logEvent" -> {
        val eventName = call.argument<String>("eventName")
        // The cast to Map<String, Any> is unchecked, so values are passed to trackEvent as the
        // codec decoded them. Missing parameters become an empty map.
        @Suppress("UNCHECKED_CAST")
        val eventProperties = call.argument<Map<String, Any>>("parameters")
        if (eventName != null) {
          MisanoSDK.trackEvent(eventName, eventProperties ?: emptyMap())
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "eventName parameter is required", null)
        }
      }
      "actionTriggered" -> {
        val event = call.argument<String>("event")
        if (event != null) {
          // Sends the name as a plain event with no properties, the same way logScreenName does.
          MisanoSDK.trackEvent(event)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "Event parameter is required", null)
        }
      }
      "setExperimentFromJson" -> {
        val experimentJson = call.argument<String>("experimentJson")
        if (experimentJson != null) {
          // The JSON string is passed to the SDK without parsing here. Only a missing argument is
          // rejected.
          MisanoSDK.setExperimentFromJson(experimentJson)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "experimentJson parameter is required", null)
        }
      }
      else -> {
        // On the Dart side, this makes the call fail with MissingPluginException.
        result.notImplemented()
      }
    }
  }

  /**
   * Bound to the main looper, so every post runs on Android's main thread. That is the thread
   * Flutter requires for channel replies and event sends. The sink fields are written there too,
   * by onListen and onCancel, so posted blocks read them on that same thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Reads all settings from the call, builds MisanoSDK through its Builder, installs the SDK
   * callback properties that forward to the event sinks, and only then answers success. Only
   * Exception subclasses are caught, and they are answered as INITIALIZATION_ERROR. Calling it
   * again builds again and replaces each callback property with a new lambda.
   */
  private fun initializeSDK(call: MethodCall, result: Result) {
    Log.d("MisanoFlutterSdk", "=== initializeSDK called ===")
    // Shows which streams Dart had subscribed before initialize ran. Events raised while a sink is
    // null are lost.
    Log.d("MisanoFlutterSdk", "=== EventSinks status: paywall=${paywallEventSink != null}, conversion=${conversionDataEventSink != null}, deeplink=${deeplinkEventSink != null}, purchase=${purchaseCompletionEventSink != null}")
    try {
      // Missing string arguments become empty strings and are passed to the builder as they are.
      // Only the Fenteno, IronSource and AppLovin keys are checked for emptiness below.
      val rudderKey = call.argument<String>("rudderKey") ?: ""
      val appsflyerKey = call.argument<String>("appsflyerKey") ?: ""
      val dataPlaneUrl = call.argument<String>("dataPlaneUrl") ?: ""
      val fentenoKey = call.argument<String>("fentenoKey") ?: ""
      val initialUserId = call.argument<String>("userId") ?: ""
      val initialCreatedAt = call.argument<Long>("createdAt")
      val isMetaAnalyticsEnabled = call.argument<Boolean>("isMetaAnalyticsEnabled") ?: false
      
      // Parse ad configurations from Flutter
      val admobConfig = call.argument<Map<String, Any>>("admobConfiguration")
      val ironSourceConfig = call.argument<Map<String, Any>>("ironSourceConfiguration")
      val appLovinConfig = call.argument<Map<String, Any>>("appLovinConfiguration")
      
      Log.d("MisanoFlutterSdk", "=== Ad Configurations: admob=${admobConfig != null}, ironSource=${ironSourceConfig != null}, appLovin=${appLovinConfig != null}")

      // Copied into a local val so the null check smart-casts. The check sits after argument
      // parsing but before any builder call.
      val ctx = context
      if (ctx == null) {
        result.error("CONTEXT_NULL", "Context is null", null)
        return
      }

      val builder = MisanoSDK.Builder()
        .setRudderKey(rudderKey)
        .setAppsflyerKey(appsflyerKey)
        .setRudderDataPlanUrl(dataPlaneUrl)
        .setUserId(initialUserId, initialCreatedAt)
        .setContext(ctx)
        .setMetaAnalyticsEnabled(isMetaAnalyticsEnabled)
        .setLoggingEnabled(true)

      // With an empty or absent Fenteno key, no paywall provider is set on the builder.
      if (fentenoKey.isNotEmpty()) {
        val runningModeStr = call.argument<String>("fentenoRunningMode")
        // Only the exact string "PAYWALL_OBSERVER" selects observer mode. Null, other casing or
        // any other value gives FULL.
        val runningMode = if (runningModeStr == "PAYWALL_OBSERVER")
          FentenoRunningMode.PAYWALL_OBSERVER
        else
          FentenoRunningMode.FULL
        builder.setPaywallProvider(
          FentenoPaywallProvider(ctx, fentenoKey, runningMode = runningMode)
        )
      }

      // Set AdMob configuration if provided
      if (admobConfig != null) {
        // isEnabled defaults to true when it is absent or not a Boolean. Any Number volume becomes
        // a Float, so a Dart 0.5 arrives as 0.5f, and a missing volume stays null. The list cast
        // does not check the element types.
        val isEnabled = admobConfig["isEnabled"] as? Boolean ?: true
        @Suppress("UNCHECKED_CAST")
        val testDeviceIds = admobConfig["testDeviceIdentifiers"] as? List<String>
        val volume = (admobConfig["applicationVolume"] as? Number)?.toFloat()
        
        Log.d("MisanoFlutterSdk", "=== Setting AdMob config: isEnabled=$isEnabled, testDevices=${testDeviceIds?.size ?: 0}, volume=$volume")
        builder.setAdmobConfiguration(
          AdmobConfiguration(
            isEnabled = isEnabled,
            testDeviceIdentifiers = testDeviceIds,
            applicationVolume = volume
          )
        )
      }
      
      // Set IronSource configuration if provided
      if (ironSourceConfig != null) {
        // A non-String key counts as empty, and then no IronSource configuration is set. isDebug
        // defaults to false.
        val key = ironSourceConfig["key"] as? String ?: ""
        val isDebug = ironSourceConfig["isDebug"] as? Boolean ?: false
        
        if (key.isNotEmpty()) {
          // Only the first 10 characters of the key are logged, followed by an ellipsis.
          Log.d("MisanoFlutterSdk", "=== Setting IronSource config: key=${key.take(10)}..., isDebug=$isDebug")
          builder.setIronSourceConfiguration(
            IronSourceConfiguration(
              key = key,
              isDebug = isDebug
            )
          )
        } else {
          Log.w("MisanoFlutterSdk", "=== IronSource config provided but key is empty, skipping")
        }
      }
      
      // Set AppLovin configuration if provided
      if (appLovinConfig != null) {
        // Same rule as IronSource: a missing or non-String sdkKey becomes empty, and no
        // configuration is set.
        val sdkKey = appLovinConfig["sdkKey"] as? String ?: ""
        
        if (sdkKey.isNotEmpty()) {
          Log.d("MisanoFlutterSdk", "=== Setting AppLovin config: sdkKey=${sdkKey.take(10)}...")
          builder.setAppLovinConfiguration(
            AppLovinConfiguration(
              sdkKey = sdkKey
            )
          )
        } else {
          Log.w("MisanoFlutterSdk", "=== AppLovin config provided but sdkKey is empty, skipping")
        }
      }

      // Parse and set logging configuration
      val isLoggingEnabled = call.argument<Boolean>("isLoggingEnabled") ?: false
      val logLevelString = call.argument<String>("logLevel") ?: "DEBUG"
      
      // The level string is upper-cased first, so "warn" picks WARN. Any unknown text falls back
      // to DEBUG, as a missing value does.
      val logLevel = when (logLevelString.uppercase()) {
        "VERBOSE" -> SdkLogger.LogLevel.VERBOSE
        "DEBUG" -> SdkLogger.LogLevel.DEBUG
        "INFO" -> SdkLogger.LogLevel.INFO
        "WARN" -> SdkLogger.LogLevel.WARN
        "ERROR" -> SdkLogger.LogLevel.ERROR
        "NONE" -> SdkLogger.LogLevel.NONE
        else -> SdkLogger.LogLevel.DEBUG
      }
      
      Log.d("MisanoFlutterSdk", "=== Setting logging: enabled=$isLoggingEnabled, level=$logLevelString")
      // This call comes after the earlier setLoggingEnabled(true) in the chain, so the Flutter
      // value, which defaults to false, is the last one given to the builder.
      builder.setLoggingEnabled(isLoggingEnabled)
      builder.setLogLevel(logLevel)

      // Set score API token if provided
      val scoreApiToken = call.argument<String>("scoreApiToken")
      // A null or empty token skips the setter completely.
      if (!scoreApiToken.isNullOrEmpty()) {
        Log.d("MisanoFlutterSdk", "=== Setting score API token")
        builder.setScoreApiToken(scoreApiToken)
      }

      // Set OneLink template ID if provided
      val oneLinkTemplateId = call.argument<String>("oneLinkTemplateId")
      if (!oneLinkTemplateId.isNullOrEmpty()) {
        Log.d("MisanoFlutterSdk", "=== Setting OneLink template ID: $oneLinkTemplateId")
        builder.setOneLinkTemplateId(oneLinkTemplateId)
      }

      // The value build returns is not kept. The callbacks below are set on MisanoSDK's own
      // properties after the build.
      builder.build()

      // Set paywall event callback to send events to Flutter
      MisanoSDK.onPaywallEvent = { event ->
        mainHandler.post {
          // Only the event's name is forwarded. Nothing else from the paywall event reaches Dart.
          paywallEventSink?.success(mapOf("name" to event.name))
        }
      }

      // Set conversion data callback to send events to Flutter
      MisanoSDK.onConversionDataSuccess = { data ->
        val convertedData = data.mapValues { (_, value) ->
          when (value) {
            is String, is Int, is Long, is Double, is Float, is Boolean -> value
            else -> value.toString()
          }
        }
        mainHandler.post {
          Log.d("MisanoFlutterSdk", "===========================================")
          Log.d("MisanoFlutterSdk", "=== onConversionDataSuccess (on main thread) ===")
          Log.d("MisanoFlutterSdk", "=== Data keys: ${convertedData.keys}")
          Log.d("MisanoFlutterSdk", "=== conversionDataEventSink is null: ${conversionDataEventSink == null}")
          Log.d("MisanoFlutterSdk", "===========================================")
          // When no Dart listener is active, the data is logged as lost. Nothing here keeps it for
          // a later subscriber.
          if (conversionDataEventSink != null) {
            Log.d("MisanoFlutterSdk", "=== SUCCESS: Sending conversionData to Flutter")
            conversionDataEventSink?.success(convertedData)
          } else {
            Log.e("MisanoFlutterSdk", "=== ERROR: conversionDataEventSink is NULL - event will be LOST!")
          }
        }
      }

      // Set deeplink callback to send events to Flutter
      MisanoSDK.didResolveDeepLink = { deeplink ->
        val map = mutableMapOf<String, Any?>(
          "status" to deeplink.status.toString()
        )
        deeplink.deepLink?.let { link ->
          map["deeplinkValue"] = link.deepLinkValue
          // The click event JSON is converted recursively into maps that the channel codec can
          // encode.
          map["clickEvent"] = jsonObjectToMap(link.clickEvent)
        }
        deeplink.error?.let { error ->
          map["error"] = error.toString()
        }
        mainHandler.post {
          Log.d("MisanoFlutterSdk", "===========================================")
          Log.d("MisanoFlutterSdk", "=== didResolveDeepLink CALLBACK (on main thread) ===")
          Log.d("MisanoFlutterSdk", "=== Status: ${deeplink.status}")
          Log.d("MisanoFlutterSdk", "=== DeepLink value: ${map["deeplinkValue"]}")
          Log.d("MisanoFlutterSdk", "=== deeplinkEventSink is null: ${deeplinkEventSink == null}")
          Log.d("MisanoFlutterSdk", "===========================================")
          if (deeplinkEventSink != null) {
            Log.d("MisanoFlutterSdk", "=== SUCCESS: Sending deeplink to Flutter")
            deeplinkEventSink?.success(map)
          } else {
            Log.e("MisanoFlutterSdk", "=== ERROR: deeplinkEventSink is NULL - event will be LOST!")
          }
        }
      }

      // Set purchase completion callback to send events to Flutter
      MisanoSDK.onPurchaseCompletion = { purchase ->
        mainHandler.post {
          // Only the purchase's plan is forwarded.
          purchaseCompletionEventSink?.success(mapOf("plan" to purchase.plan))
        }
      }

      // Set link opened callback to send events to Flutter
      MisanoSDK.onLinkOpenedHandler = { referrerId ->
        mainHandler.post {
          // The referrer id is forwarded exactly as the SDK gives it.
          linkOpenedEventSink?.success(referrerId)
        }
      }


      // Sent only after build and all callback assignments have completed without an exception.
      result.success(null)
    } catch (e: Exception) {
      Log.e("MisanoFlutterSdk", "Error initializing SDK", e)
      result.error("INITIALIZATION_ERROR", e.message, null)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handlers stops the channels from delivering further calls and subscriptions to
    // this instance.
    channel.setMethodCallHandler(null)
    paywallEventChannel.setStreamHandler(null)
    conversionDataEventChannel.setStreamHandler(null)
    deeplinkEventChannel.setStreamHandler(null)
    purchaseCompletionEventChannel.setStreamHandler(null)
    linkOpenedEventChannel.setStreamHandler(null)
    showPaywallEventChannel.setStreamHandler(null)
  }

  /**
   * A null input gives null. Nested JSONObjects are converted recursively into maps. Every other
   * value from opt, including JSONArray and JSONObject.NULL, is put into the map unchanged.
   */
  private fun jsonObjectToMap(jsonObject: JSONObject?): Map<String, Any?>? {
    if (jsonObject == null) return null
    val map = mutableMapOf<String, Any?>()
    val keys = jsonObject.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      var value = jsonObject.opt(key)
      // Recursively handle nested JSONObjects
      if (value is JSONObject) {
        value = jsonObjectToMap(value)
      }
      map[key] = value
    }
    return map
  }

  /**
   * The "type" tag, one of purchased, restored, cancelled or error, is what Dart switches on.
   * Cancelled is matched by equality because it has no is check. The when has no else, so it must
   * cover every PaywallResult case to compile.
   */
  private fun paywallResultToMap(result: PaywallResult): Map<String, Any?> {
    return when (result) {
      is PaywallResult.Purchased -> mapOf("type" to "purchased", "plan" to result.plan)
      is PaywallResult.Restored -> mapOf("type" to "restored", "plan" to result.plan)
      PaywallResult.Cancelled -> mapOf("type" to "cancelled")
      is PaywallResult.Error -> mapOf("type" to "error", "message" to result.message)
    }
  }

  /**
   * A success carries each restored purchase through purchasedProductToMap. An error carries only
   * its message.
   */
  private fun restoreResultToMap(result: RestoreResult): Map<String, Any?> {
    return when (result) {
      is RestoreResult.Success -> mapOf(
        "type" to "success",
        "purchases" to result.purchases.map { purchasedProductToMap(it) }
      )
      is RestoreResult.Error -> mapOf("type" to "error", "message" to result.message)
    }
  }

  /**
   * The outer "subscription" or "in_app_purchase" tag and the nested "product" map are exactly
   * what paywallProductFromMap reads back.
   */
  private fun paywallProductToMap(product: PaywallProduct): Map<String, Any?> {
    return when (product) {
      is PaywallProduct.Subscription -> mapOf(
        "type" to "subscription",
        "product" to subscriptionProductToMap(product.product)
      )
      is PaywallProduct.InAppPurchase -> mapOf(
        "type" to "in_app_purchase",
        "product" to inAppPurchaseProductToMap(product.product)
      )
    }
  }

  /**
   * The BigDecimal price is sent as a Double, so the exact decimal form is not kept. A price of
   * 10.00 arrives as 10.0, and decoding it gives BigDecimal 10.0.
   */
  private fun subscriptionProductToMap(p: SubscriptionProduct): Map<String, Any?> {
    return mapOf(
      "id" to p.id,
      "title" to p.title,
      "description" to p.description,
      "price" to p.price.toDouble(),
      "localizedPriceString" to p.localizedPriceString,
      "currencyCode" to p.currencyCode,
      "period" to subscriptionPeriodToMap(p.period)
    )
  }

  /**
   * The inner "type" is the InAppPurchaseType enum name. It is separate from the outer
   * "in_app_purchase" tag added by paywallProductToMap.
   */
  private fun inAppPurchaseProductToMap(p: InAppPurchaseProduct): Map<String, Any?> {
    return mapOf(
      "id" to p.id,
      "title" to p.title,
      "description" to p.description,
      "price" to p.price.toDouble(),
      "localizedPriceString" to p.localizedPriceString,
      "currencyCode" to p.currencyCode,
      "type" to p.type.name
    )
  }

  /**
   * The unit goes out as its enum name, such as MONTH, which subscriptionPeriodFromMap decodes
   * with valueOf.
   */
  private fun subscriptionPeriodToMap(period: SubscriptionPeriod): Map<String, Any?> {
    return mapOf(
      "value" to period.value,
      "unit" to period.unit.name
    )
  }

  /**
   * Dates are sent as epoch milliseconds from Date.time. A subscription's expirationDate may be
   * null, a consumable always has a purchaseDate, and a non-consumable sends no date.
   */
  private fun purchasedProductToMap(purchase: PurchasedProduct): Map<String, Any?> {
    return when (purchase) {
      is PurchasedProduct.Subscription -> mapOf(
        "type" to "subscription",
        "productId" to purchase.productId,
        "product" to subscriptionProductToMap(purchase.product),
        "expirationDate" to purchase.expirationDate?.time // epoch ms
      )
      is PurchasedProduct.NonConsumable -> mapOf(
        "type" to "non_consumable",
        "productId" to purchase.productId,
        "product" to inAppPurchaseProductToMap(purchase.product)
      )
      is PurchasedProduct.Consumable -> mapOf(
        "type" to "consumable",
        "productId" to purchase.productId,
        "product" to inAppPurchaseProductToMap(purchase.product),
        "purchaseDate" to purchase.purchaseDate.time // epoch ms
      )
    }
  }

  /**
   * purchaseDate is null when the result has none. Every purchase in the list uses the same
   * mapping as getPurchases.
   */
  private fun paywallPurchaseResultToMap(result: PaywallPurchaseResult): Map<String, Any?> {
    return mapOf(
      "productIdentifier" to result.productIdentifier,
      "purchaseDate" to result.purchaseDate?.time, // epoch ms
      "purchases" to result.purchases.map { purchasedProductToMap(it) }
    )
  }

  // Decodes a product map sent from Flutter for purchase().

  @Suppress("UNCHECKED_CAST")
  private fun paywallProductFromMap(map: Map<String, Any?>): PaywallProduct {
    // The outer type and the product map are both required. A missing one, or an unknown type tag,
    // throws IllegalArgumentException, which the purchase branch answers as INVALID_ARGUMENT.
    val type = map["type"] as? String ?: throw IllegalArgumentException("PaywallProduct.type missing")
    val productMap = map["product"] as? Map<String, Any?>
      ?: throw IllegalArgumentException("PaywallProduct.product missing")
    return when (type) {
      "subscription" -> PaywallProduct.Subscription(subscriptionProductFromMap(productMap))
      "in_app_purchase" -> PaywallProduct.InAppPurchase(inAppPurchaseProductFromMap(productMap))
      else -> throw IllegalArgumentException("Unknown PaywallProduct type: $type")
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun subscriptionProductFromMap(map: Map<String, Any?>): SubscriptionProduct {
    // Only period is required. Missing strings become "", the price becomes BigDecimal.ZERO and
    // currencyCode becomes null. So {"id": "a", "period": {"value": 1, "unit": "MONTH"}} decodes
    // with a price of zero and an empty title.
    val periodMap = map["period"] as? Map<String, Any?>
      ?: throw IllegalArgumentException("SubscriptionProduct.period missing")
    return SubscriptionProduct(
      id = map["id"] as? String ?: "",
      title = map["title"] as? String ?: "",
      description = map["description"] as? String ?: "",
      price = (map["price"] as? Number)?.toDouble()?.toBigDecimal() ?: BigDecimal.ZERO,
      localizedPriceString = map["localizedPriceString"] as? String ?: "",
      currencyCode = map["currencyCode"] as? String,
      period = subscriptionPeriodFromMap(periodMap)
    )
  }

  /**
   * A missing unit defaults to MONTH, but an unknown name makes valueOf throw. value accepts any
   * Number and truncates it, so 12.0 becomes 12. A missing value becomes 0.
   */
  private fun subscriptionPeriodFromMap(map: Map<String, Any?>): SubscriptionPeriod {
    return SubscriptionPeriod(
      value = (map["value"] as? Number)?.toInt() ?: 0,
      unit = SubscriptionPeriod.Unit.valueOf(map["unit"] as? String ?: SubscriptionPeriod.Unit.MONTH.name)
    )
  }

  /**
   * Uses the same defaults as subscriptionProductFromMap. The inner type defaults to
   * NON_CONSUMABLE when absent, and valueOf throws on an unknown name.
   */
  private fun inAppPurchaseProductFromMap(map: Map<String, Any?>): InAppPurchaseProduct {
    return InAppPurchaseProduct(
      id = map["id"] as? String ?: "",
      title = map["title"] as? String ?: "",
      description = map["description"] as? String ?: "",
      price = (map["price"] as? Number)?.toDouble()?.toBigDecimal() ?: BigDecimal.ZERO,
      localizedPriceString = map["localizedPriceString"] as? String ?: "",
      currencyCode = map["currencyCode"] as? String,
      type = InAppPurchaseType.valueOf(map["type"] as? String ?: InAppPurchaseType.NON_CONSUMABLE.name)
    )
  }

  // Converts values into types the Flutter platform channel codec can send.
  private fun sanitizeForFlutter(value: Any?): Any? {
    // Map is tested before Iterable and List, and List before Iterable, so a Set becomes a list.
    // Map keys are turned into strings, and a null key becomes "". If keys 1 and "1" both occur,
    // associate keeps the last entry for "1". Enums become their names, and any other object
    // becomes its toString text.
    return when (value) {
      null -> null
      is String, is Boolean, is Int, is Long, is Double, is Float, is ByteArray -> value
      is Map<*, *> -> value.entries.associate { (k, v) -> (k?.toString() ?: "") to sanitizeForFlutter(v) }
      is List<*> -> value.map { sanitizeForFlutter(it) }
      is Iterable<*> -> value.map { sanitizeForFlutter(it) }
      is Enum<*> -> value.name
      else -> value.toString()
    }
  }
}
