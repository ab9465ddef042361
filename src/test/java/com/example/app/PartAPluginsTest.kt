/*
 * Drives the app's small channel plugins end to end under Robolectric. A real MainActivity is
 * built, and a DartSide around its flutterEngine sends method calls on named channels. DartSide
 * also keeps the calls the native side sends back, in its received list. Each test sends calls in
 * the order a Dart client would, then asserts on the reply's value, error code or not-implemented
 * flag, or on received. The last test skips the channel: it reads a private field of a registered
 * plugin by reflection.
 */
package com.example.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutter
import com.fentavio.storyly.storyly_monetization_flutter.StorylyMonetizationFlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.tokenswap.TokenSwapServer

/** The small plugins, each reached as Dart reaches it: through MainActivity and the registrant. */
@RunWith(RobolectricTestRunner::class)
class PartAPluginsTest {
    /**
     * A new activity and engine are built before every test by start, so received and any
     * plugin-held reference begin from that build.
     */
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    @Before
    fun start() {
        // setup() runs the activity through its lifecycle up to resumed, so flutterEngine can be
        // read on the next line.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = app.get()
        // DartSide's call returns a nullable reply, which is why every call site below ends in !!.
        dart = DartSide(app, activity.flutterEngine) {}
    }

    @Test
    fun platformVersionPluginsAnswerTheReleaseAndNothingElse() {
        assertEquals("Android 15", dart.call("fenteno_google", "getPlatformVersion", null)!!.value)
        assertEquals("Android 15", dart.call("fenteno_android_player", "getPlatformVersion", null)!!.value)
        // An unknown method name comes back flagged as not implemented, not as an error or a null
        // value.
        assertTrue(dart.call("fenteno_google", "nope", null)!!.notImplemented)
    }

    @Test
    fun installedAppsLeaveSystemAppsOut() {
        // A package with FLAG_SYSTEM set is installed into the shadow package manager, giving the
        // filter something it must drop.
        val system = PackageInfo().apply {
            packageName = "com.android.system.thing"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.android.system.thing"
                flags = ApplicationInfo.FLAG_SYSTEM
            }
        }
        shadowOf(activity.packageManager).installPackage(system)

        val apps = dart.call("app_checker", "getInstalledApps", null)!!.value as List<*>

        // Only the test app itself is expected, with just packageName and appName per entry, so
        // the installed system package must have been filtered out.
        assertEquals(listOf(mapOf("packageName" to "com.example.app", "appName" to "App")), apps)
    }

    @Test
    fun interstitialLoadsThenShows() {
        // loadInterstitial replies with null at once; how the load went arrives later as a
        // separate call back to Dart, kept in received.
        assertNull(dart.call("admob_native_plugin", "loadInterstitial", mapOf("adUnitId" to "unit-1"))!!.value)
        dart.call("admob_native_plugin", "showInterstitial", null)

        // Order and exact text both matter: load success comes before will-present, and each
        // string ends with a space.
        assertEquals(
            listOf("admob_native_plugin call adLoadSuccessfuly ", "admob_native_plugin call adWillPresent "),
            dart.received
        )
    }

    @Test
    fun showWithoutALoadedAdAnswersAtOnce() {
        // With no ad loaded, show still replies null but sends nothing back, so received stays
        // empty.
        val reply = dart.call("admob_native_plugin", "showInterstitial", null)!!
        assertNull(reply.value)
        assertTrue(dart.received.isEmpty())
    }

    @Test
    fun loadWithoutAnAdUnitIdAnswersWithAnError() {
        // The map lacks adUnitId, and a 2,000 ms timeout is passed for this reply.
        val reply = dart.call("admob_native_plugin", "loadInterstitial", emptyMap<String, Any>(), timeoutMs = 2_000)
        assertEquals("INVALID_ARGUMENT", reply!!.errorCode)
    }

    @Test
    fun authorizeSwapsTheLoginCodeForAToken() {
        // use closes the server when the block ends, even if an assertion inside fails.
        TokenSwapServer().use { server ->
            val before = System.currentTimeMillis()
            val token = dart.call("spotify_auth_plugin", "authorize", authorizeArguments(server.url()))!!.value as Map<*, *>

            assertTrue((token["accessToken"] as String).isNotEmpty())
            val expiresAt = token["expiresAtMs"] as Long
            // expiresAtMs must be the time of the swap plus 3,600,000 ms, bounded by the clock
            // before the call and after the reply; before = 1,000 gives a lower bound of
            // 3,601,000.
            assertTrue(expiresAt >= before + 3_600_000 && expiresAt <= System.currentTimeMillis() + 3_600_000)
        }
    }

    @Test
    fun authorizeReportsMissingArgumentsAndFailedSwaps() {
        // Only clientId is sent, so the call is rejected with invalid_arguments before any swap is
        // tried.
        val missing = dart.call("spotify_auth_plugin", "authorize", mapOf("clientId" to "client-1"))!!
        assertEquals("invalid_arguments", missing.errorCode)

        TokenSwapServer().use { server ->
            val failed = dart.call("spotify_auth_plugin", "authorize", authorizeArguments(server.url().replace("/swap", "/none")))!!
            // Rewriting /swap to /none makes the server answer 404, which comes back as error code
            // failed with the status at the start of the message.
            assertEquals("failed", failed.errorCode)
            assertTrue(failed.errorMessage!!.startsWith("Token swap failed (404)"))
        }
        // The failed flow is over, so a new one may start.
        TokenSwapServer().use { server ->
            assertTrue(dart.call("spotify_auth_plugin", "authorize", authorizeArguments(server.url()))!!.value is Map<*, *>)
        }
    }

    @Test
    fun monetizationPluginTakesTheActivityAsContext() {
        // The plugin is looked up in the engine's registry by class, and its private wrapper field
        // is made accessible to read it.
        val plugin = activity.flutterEngine.getPlugins().get(StorylyMonetizationFlutterPlugin::class.java)!!
        val wrapper = StorylyMonetizationFlutterPlugin::class.java.getDeclaredField("storylyMonetizationFlutter")
            .apply { isAccessible = true }.get(plugin) as StorylyMonetizationFlutter

        // The wrapper must hold the activity itself as its context, and the very same engine, both
        // checked by identity.
        assertSame(activity, wrapper.context)
        assertSame(activity.flutterEngine, wrapper.flutterEngine)
    }

    /**
     * Builds the four arguments authorize needs; only the swap URL changes between calls.
     */
    private fun authorizeArguments(swapUrl: String) = mapOf(
        "clientId" to "client-1",
        "redirectUri" to "app://callback",
        "tokenSwapUrl" to swapUrl,
        "scopes" to listOf("user-read-email"),
    )
}
