/*
 * Runs MisanoFlutterSdkPlugin in a real FlutterEngine under Robolectric and talks to it as Dart
 * would. Calls are encoded with StandardMethodCodec and sent over the engine's dartMessenger.
 * Streams arrive on channels named misano_flutter_sdk/ plus the stream, after a handler is set and
 * listen is sent. A BackendServer started for each test records HTTP requests, and the analytics
 * and ads clients keep recorded call lists that tests read. Replies and events can come later on
 * the main looper, so waitUntil idles it until a condition holds or 8 s pass. Most tests call
 * initialize first, and streams that fire during setup must be listened to before it.
 */
package com.misano.flutter.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.rudderstack.android.sdk.core.RudderClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import replacement.misano.BackendServer

/**
 * Each job of the plugin, sent as Dart would over the engine's messenger, with the plugin
 * attached as the registrant attaches it.
 */
@RunWith(RobolectricTestRunner::class)
class MisanoFlutterSdkPluginTest {
    /**
     * One codec both encodes calls and decodes reply envelopes and stream messages, so both sides
     * agree on the format.
     */
    private val codec = StandardMethodCodec.INSTANCE
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine
    private lateinit var server: BackendServer
    /**
     * Keyed by the full channel name, so listening to a stream twice reuses its list rather than
     * splitting its events.
     */
    private val events = mutableMapOf<String, MutableList<Any?>>()

    /**
     * A getter, so each read returns FirebaseAnalytics' recorded list for the current application.
     */
    private val firebase get() = FirebaseAnalytics.getInstance(app).recorded

    @Before
    fun setUp() {
        server = BackendServer.start()
        engine = FlutterEngine(app)
        engine.getPlugins().add(MisanoFlutterSdkPlugin())
        // Emptied after the plugin is added, so assertions see only entries caused by this test's
        // calls.
        FirebaseAnalytics.getInstance(app).recorded.clear()
        MobileAds.recorded.clear()
        server.requests.clear()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            // Unlike the looser helper in the config tests, this one fails with the name of what
            // it waited for once 8 s pass.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Sends a method call and returns the decoded reply; an error reply comes back as the exception. */
    private fun call(method: String, args: Any? = null, channel: String = "misano_flutter_sdk"): Any? {
        var reply: ByteBuffer? = null
        var replied = false
        // The callback may run on a later looper pass, so replied, not reply, tells whether an
        // answer came.
        engine.dartMessenger.send(channel, codec.encodeMethodCall(MethodCall(method, args))) {
            reply = it
            replied = true
        }
        waitUntil("reply to $method") { replied }
        // A null reply buffer is how the messenger reports that no handler gave a result, returned
        // here as NOT_IMPLEMENTED.
        val envelope = reply ?: return NOT_IMPLEMENTED
        return try {
            // decodeEnvelope throws FlutterException for an error envelope; returning it lets
            // callers read its code and message instead of failing.
            codec.decodeEnvelope(envelope)
        } catch (e: StandardMethodCodec.FlutterException) {
            e
        }
    }

    private fun listen(stream: String): MutableList<Any?> {
        val name = "misano_flutter_sdk/$stream"
        val received = events.getOrPut(name) { mutableListOf() }
        // The handler is set before listen is sent, so the first event cannot arrive with no one
        // to receive it; each one is decoded and acknowledged with a null reply.
        engine.dartMessenger.setMessageHandler(name) { message, reply ->
            received.add(codec.decodeEnvelope(message))
            reply.reply(null)
        }
        call("listen", null, name)
        return received
    }

    /**
     * extra is added last, and map + keeps the right-hand value for equal keys, so mapOf("userId"
     * to "") replaces user-1.
     */
    private fun initialize(extra: Map<String, Any?> = emptyMap()): Any? = call(
        "initialize",
        mapOf(
            "rudderKey" to "rudder-key",
            "appsflyerKey" to "af-dev-key",
            "dataPlaneUrl" to "http://127.0.0.1:9",
            "userId" to "user-1",
            "createdAt" to 1_700_000_000_000L,
            "isMetaAnalyticsEnabled" to false,
            "admobConfiguration" to mapOf("isEnabled" to true, "testDeviceIdentifiers" to listOf("dev-1"), "applicationVolume" to 0.5),
            "ironSourceConfiguration" to mapOf("key" to "is-app-key", "isDebug" to true),
            "appLovinConfiguration" to mapOf("sdkKey" to "max-sdk-key"),
            "isLoggingEnabled" to true,
            "logLevel" to "debug",
            "scoreApiToken" to "score-token",
            "oneLinkTemplateId" to "AbCd",
        ) + extra,
    )

    /**
     * The rvn_experiment_assignment event is the sign taken here that remote config has loaded.
     */
    private fun configLoaded() = waitUntil("config") { firebase.any { it.startsWith("logEvent rvn_experiment_assignment") } }

    @Test
    fun initializeStartsTheSdkAndReachesTheBackend() {
        // initialize replies null at once; the score, attribution and bucket work happens
        // afterwards, hence the waits below.
        assertNull(initialize())
        waitUntil("score and attribution requests") {
            server.requests.any { it.startsWith("POST /v1/get-user-score token=score-token") } &&
                server.requests.any { it.startsWith("POST /v1/attribution") }
        }
        assertTrue(firebase.any { it.startsWith("logEvent rvn_sdk_start_init") })
        waitUntil("score bucket") { firebase.any { it.startsWith("setUserProperty rvn_user_score_bucket=") } }
        // The testDeviceIdentifiers argument must reach the MobileAds request configuration.
        assertTrue(MobileAds.recorded.contains("setRequestConfiguration testDeviceIds=[dev-1]"))
    }

    @Test
    fun getPlatformVersion() {
        // The expected text is built from the release the running SDK reports, not a fixed number.
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", call("getPlatformVersion"))
    }

    @Test
    fun setUserIdIdentifiesTheUser() {
        // Initialized with an empty userId, so the setUserId call below is what identifies the
        // user.
        initialize(mapOf("userId" to ""))
        assertNull(call("setUserId", mapOf("userId" to "user-2", "createdAt" to 1_700_000_000_000L)))
        // One setUserId call must reach all three clients: analytics, attribution and
        // RudderClient's identify.
        assertTrue(firebase.contains("setUserId user-2"))
        assertTrue(AppsFlyerLib.getInstance().recorded.contains("setCustomerUserId user-2"))
        assertTrue(RudderClient.getInstance(app, "", null).recorded.any { it.startsWith("identify user-2") })
    }

    @Test
    fun setUserPropertyIsSentAndStored() {
        initialize()
        call("setUserProperty", mapOf("propertyName" to "plan_tier", "propertyValue" to "gold"))
        call("setUserProperty", mapOf("propertyName" to "favourite", "propertyValue" to "chess"))
        assertEquals("gold", FirebaseAnalytics.getInstance(app).userProperties["plan_tier"])
        assertEquals("chess", FirebaseAnalytics.getInstance(app).userProperties["favourite"])
        // Properties are also kept in the misano_analytics_storage preferences; the dump doubles
        // as the failure message.
        val stored = app.getSharedPreferences("misano_analytics_storage", 0).all.toString()
        assertTrue(stored, stored.contains("plan_tier") && stored.contains("gold"))
    }

    @Test
    fun logEventCarriesItsParameters() {
        initialize()
        call("logEvent", mapOf("eventName" to "song_played", "parameters" to mapOf("title" to "Intro", "seconds" to 42)))
        // Parameters appear in the recorded logEvent line as key=value pairs, the Int 42 included.
        assertTrue(firebase.any { it.startsWith("logEvent song_played") && it.contains("title=Intro") && it.contains("seconds=42") })
    }

    @Test
    fun logScreenNameAndActionTriggeredAreEvents() {
        initialize()
        call("logScreenName", mapOf("screenName" to "settings_opened"))
        call("actionTriggered", mapOf("event" to "share_tapped"))
        assertTrue(firebase.any { it.startsWith("logEvent settings_opened") })
        assertTrue(firebase.any { it.startsWith("logEvent share_tapped") })
    }

    @Test
    fun screenViewedRunsTheConfiguredFlow() {
        initialize()
        configLoaded()
        Robolectric.buildActivity(Activity::class.java).setup()
        // The Dart name PremiumScreen is mapped to premium by the loaded config, as the
        // screen_name_to parameter shows.
        call("screenViewed", mapOf("event" to "PremiumScreen"))
        // The premium screen's flow shows the paywall placement; with no paywall provider the
        // show is refused and reported.
        assertTrue(firebase.any { it.startsWith("logEvent rvn_screen_view") && it.contains("screen_name_to=premium") })
        waitUntil("paywall request") { firebase.any { it.contains("plac_premium") } }
    }

    @Test
    fun anEventWhoseFlowShowsAnInterstitial() {
        initialize()
        configLoaded()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Each completed level is a view of the flow; once its ad has loaded, the next one shows it.
        waitUntil("interstitial shown") {
            call("logEvent", mapOf("eventName" to "level_complete", "parameters" to mapOf("level" to 3)))
            firebase.any { it.startsWith("logEvent rvn_ad_impression") && it.contains("ad_unit_id=admob-unit-1") }
        }
    }

    @Test
    fun forceNewSessionStartsTheNextSession() {
        initialize()
        // The stored session is JSON under com.rvn.session; after forceNewSession it must have
        // changed and carry number 1.
        val before = app.getSharedPreferences("misano_analytics_storage", 0).getString("com.rvn.session", null)
        call("forceNewSession")
        val after = app.getSharedPreferences("misano_analytics_storage", 0).getString("com.rvn.session", null)
        assertTrue("$before -> $after", before != after && after!!.contains("\"number\":1"))
    }

    @Test
    fun setAppOpenSourceAndPushOpenAreStored() {
        initialize()
        call("setAppOpenSource", mapOf("source" to "DEEPLINK"))
        call("logEvent", mapOf("eventName" to "after_deeplink"))
        // DEEPLINK is stored and attached to later events as deep_link.
        assertTrue(firebase.any { it.startsWith("logEvent after_deeplink") && it.contains("app_open_source=deep_link") })
        call("trackPushNotificationOpen")
        call("logEvent", mapOf("eventName" to "after_push"))
        // The push open replaces the earlier source, so the next event carries push_notification.
        assertTrue(firebase.any { it.startsWith("logEvent after_push") && it.contains("app_open_source=push_notification") })
    }

    @Test
    fun experimentIsSetReadAndCleared() {
        initialize()
        configLoaded()
        call("setExperimentData", mapOf("expId" to "exp_paywall_copy", "variant" to "A"))
        // Each setter replaces the current experiment: first an explicit id and variant, then JSON
        // read from exp_id and variant.
        assertEquals(mapOf("id" to "exp_paywall_copy", "variant" to "A"), call("getCurrentExperiment"))
        call("setExperimentFromJson", mapOf("experimentJson" to "{\"exp_id\":\"exp_price\",\"variant\":\"C\"}"))
        assertEquals(mapOf("id" to "exp_price", "variant" to "C"), call("getCurrentExperiment"))
        call("setDefaultExperiment")
        // The default experiment is no_exp with an empty variant; after clearExperiment the call
        // replies null.
        assertEquals(mapOf("id" to "no_exp", "variant" to ""), call("getCurrentExperiment"))
        call("clearExperiment")
        assertNull(call("getCurrentExperiment"))
    }

    @Test
    fun reloadConfigAndInitCompleteAreReported() {
        initialize()
        configLoaded()
        // Emptied so the wait below can only match an assignment logged by the reload.
        firebase.clear()
        call("reloadConfig")
        call("logSdkInitComplete")
        waitUntil("config reload") { firebase.any { it.startsWith("logEvent rvn_experiment_assignment") } }
        // logSdkInitComplete is recorded as rvn_sdk_stop_init.
        assertTrue(firebase.any { it.startsWith("logEvent rvn_sdk_stop_init") })
    }

    @Test
    fun generateInviteLinkBuildsTheOneLink() {
        initialize()
        val link = call("generateInviteLink", mapOf("channel" to "referral", "campaign" to "spring", "customParams" to mapOf("code" to "X1"))) as String
        val uri = Uri.parse(link)
        // The path is the oneLinkTemplateId given at initialize; channel becomes af_channel,
        // campaign becomes c, and custom params are added under their own names.
        assertTrue(link, uri.path == "/AbCd" && uri.getQueryParameter("af_channel") == "referral" &&
            uri.getQueryParameter("c") == "spring" && uri.getQueryParameter("code") == "X1")
        assertTrue(firebase.any { it.startsWith("logEvent rvn_invite_link_generated") })
    }

    @Test
    fun logoutUserIsTracked() {
        initialize()
        assertNull(call("logoutUser"))
        assertTrue(firebase.any { it.startsWith("logEvent rvn_user_logout") })
    }

    @Test
    fun paywallCallsWithoutAProvider() {
        // An empty fentenoKey leaves the plugin with no paywall provider, so each paywall and
        // purchase call below fails in its own way.
        initialize(mapOf("fentenoKey" to ""))
        val shows = listen("show_paywall_events")
        // showPaywall still replies null; only the result variant reports the failure, as a map.
        assertNull(call("showPaywall", mapOf("placementId" to "plac_premium")))
        val result = call("showPaywallWithResult", mapOf("placementId" to "plac_premium", "callId" to "c1")) as Map<*, *>
        assertEquals("error", result["type"])
        // Nothing was shown, so no show event is streamed.
        assertTrue(shows.isEmpty())
        // getProducts and getPurchases fail as channel errors, while restorePurchases answers with
        // an error map.
        assertEquals("GET_PRODUCTS_FAILED", (call("getProducts") as StandardMethodCodec.FlutterException).code)
        assertEquals("GET_PURCHASES_FAILED", (call("getPurchases") as StandardMethodCodec.FlutterException).code)
        assertEquals("error", (call("restorePurchases") as Map<*, *>)["type"])
        val product = mapOf("type" to "subscription", "product" to mapOf(
            "id" to "premium_monthly", "title" to "Premium", "description" to "", "price" to 4.99,
            "localizedPriceString" to "4,99 €", "currencyCode" to "EUR", "period" to mapOf("value" to 1, "unit" to "MONTH")))
        // purchase takes a full product map and fails with PURCHASE_FAILED when there is no
        // provider.
        assertEquals("PURCHASE_FAILED", (call("purchase", mapOf("product" to product)) as StandardMethodCodec.FlutterException).code)
    }

    @Test
    fun withAFentenoKeyThePaywallRunsOnTheSubscriptionSdk() {
        // All four streams are listened to before initialize, so no paywall event can be missed.
        val paywallEvents = listen("paywall_events")
        val showEvents = listen("show_paywall_events")
        val purchases = listen("purchase_completion_events")
        val links = listen("link_opened_events")
        initialize(mapOf("fentenoKey" to "fenteno-api-key", "fentenoRunningMode" to "FULL"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: Any? = null
        // Sent directly rather than through call, because call would wait for the reply, and that
        // reply comes only after the purchase event driven below.
        engine.dartMessenger.send("misano_flutter_sdk", codec.encodeMethodCall(
            MethodCall("showPaywallWithResult", mapOf("placementId" to "plac_premium", "callId" to "c7")))) {
            result = codec.decodeEnvelope(it!!)
        }
        // One looper pass lets the plugin start the paywall activity.
        ShadowLooper.idleMainLooper()
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        // The paywall opens as a started activity, found through the shadow's nextStartedActivity,
        // with the placement id as an extra.
        assertEquals("io.fenteno.views.PLYActivity", started.component?.className)
        assertEquals("plac_premium", started.getStringExtra("placementId"))
        // The subscription SDK reports what happens on its paywall screen.
        val listener = io.fenteno.ext.Fenteno.eventListener!!
        // Driving the registered eventListener by hand plays out the user viewing the paywall,
        // opening a link and buying.
        listener.onEvent(io.fenteno.ext.PLYEvent.PresentationViewed(120L))
        listener.onEvent(io.fenteno.ext.PLYEvent.LinkOpened("https://example.app/terms"))
        listener.onEvent(io.fenteno.ext.PLYEvent.ReceiptValidated("premium_monthly", null))
        waitUntil("paywall result") { result != null }
        assertEquals("purchased", (result as Map<*, *>)["type"])
        // One purchase fans out: the result map, three show events all tagged with callId c7, one
        // PURCHASED paywall event, a completion naming the plan, and the opened link.
        assertEquals(listOf("PRESENTATION_VIEWED", "LINK_OPENED", "PURCHASED"), showEvents.map { (it as Map<*, *>)["event"] })
        assertTrue(showEvents.all { (it as Map<*, *>)["callId"] == "c7" })
        assertEquals(listOf(mapOf("name" to "PURCHASED")), paywallEvents)
        assertEquals(listOf(mapOf("plan" to "premium_monthly")), purchases)
        assertEquals(listOf("https://example.app/terms"), links)
        assertTrue(firebase.any { it.startsWith("logEvent rvn_paywall_view") })
    }

    @Test
    fun withAFentenoKeyProductsAndPurchasesGoThroughTheSubscriptionSdk() {
        // FentenoApiServer serves the data in the directory named by the fenteno.api.data property
        // and records the requests it gets; use closes it at the end.
        replacement.fenteno.FentenoApiServer(java.io.File(System.getProperty("fenteno.api.data"))).use { api ->
            // What Android does at process start: run the manifest's startup provider.
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
            Robolectric.buildActivity(Activity::class.java).setup()
            // environment is pointed at the server's API, tracking and paywall URLs before
            // initialize, so the SDK's requests go there.
            io.fenteno.ext.Fenteno.environment = io.fenteno.ext.PLYAPIEnvironment.Custom(api.apiUrl, api.trackingUrl, api.paywallUrl)
            initialize(mapOf("fentenoKey" to "example-api-key"))
            // The subscription SDK configures itself once the app is visible.
            waitUntil("subscription SDK configured") { api.requests.any { it.path.contains("config") } }
            @Suppress("UNCHECKED_CAST")
            val products = call("getProducts") as List<Map<String, Any?>>
            // single fails the test if premium_monthly is missing or listed twice.
            val monthly = products.single { (it["product"] as Map<*, *>)["id"] == "premium_monthly" }
            assertEquals("subscription", monthly["type"])
            // The billing stand-in answers unpaid: the purchase flow ends without completing.
            assertEquals("PURCHASE_FAILED", (call("purchase", mapOf("product" to monthly)) as StandardMethodCodec.FlutterException).code)
            // Nothing was paid, so nothing comes back from a restore.
            val restored = call("restorePurchases") as Map<*, *>
            // A null purchases list and an empty one both pass.
            assertTrue("$restored", (restored["purchases"] as? List<*>).isNullOrEmpty())
            assertEquals(emptyList<Any>(), call("getPurchases"))
        }
    }

    @Test
    fun conversionDataIsStreamed() {
        // Listening comes before initialize because conversion data is streamed during setup; with
        // no campaign it reports Organic.
        val conversions = listen("conversion_data_events")
        initialize()
        waitUntil("conversion data") { conversions.isNotEmpty() }
        assertEquals("Organic", (conversions[0] as Map<*, *>)["af_status"])
    }

    @Test
    fun deeplinkIsStreamed() {
        val deeplinks = listen("deeplink_events")
        initialize()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.app/open?deep_link_value=offer42&deep_link_sub1=cmp7"))
        // Launching an activity with a VIEW intent delivers the link; deep_link_value comes back
        // as deeplinkValue, and deep_link_sub1 becomes the latest-campaign user property.
        Robolectric.buildActivity(Activity::class.java, intent).setup()
        waitUntil("deeplink") { deeplinks.isNotEmpty() }
        val event = deeplinks[0] as Map<*, *>
        assertEquals("FOUND", event["status"])
        assertEquals("offer42", event["deeplinkValue"])
        assertTrue(firebase.any { it.startsWith("setUserProperty rvn_ua_latest_campaign_id=cmp7") })
    }

    @Test
    fun aSecondInitializeLeavesOneSdkHandlingLinks() {
        val deeplinks = listen("deeplink_events")
        initialize()
        initialize()
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.app/open?deep_link_value=offer42"))).setup()
        waitUntil("deeplink") { deeplinks.isNotEmpty() }
        // The extra looper pass gives any second copy of the event time to arrive before counting,
        // so exactly one must remain after two initializes.
        ShadowLooper.idleMainLooper()
        assertEquals(1, deeplinks.size)
    }

    @Test
    fun methodsBeforeInitializeAnswerAsThePluginDecides() {
        // Clears the SDK's singleton, so the plugin finds no instance.
        com.library.misano.MisanoSDK.set_instance(null)
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod"))
        // setUserId checks its arguments before initialization: a missing userId gives
        // INVALID_ARGUMENT, not the not-initialized error.
        assertEquals("INVALID_ARGUMENT", (call("setUserId", emptyMap<String, Any>()) as StandardMethodCodec.FlutterException).code)
        // Calls the plugin guards answer in their own shape; the others fail as channel errors.
        assertEquals(mapOf("type" to "error", "message" to "SDK not initialized"), call("restorePurchases"))
        assertEquals("SDK not initialized", (call("getCurrentExperiment") as StandardMethodCodec.FlutterException).message)
    }

    private companion object {
        /**
         * A unique object, compared by identity, that call returns for a null reply, so it cannot
         * be confused with a genuine null result.
         */
        val NOT_IMPLEMENTED = Any()
    }
}
