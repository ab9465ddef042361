package com.example.app

import android.content.Context
import androidx.startup.InitializationProvider
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.library.misano.initialization.MisanoDeeplinkInitProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAPIEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import replacement.fenteno.FentenoApiServer
import replacement.misano.BackendServer
import replacement.tokenswap.TokenSwapServer

/**
 * The start (README): launches MainActivity, whose engine the registrant fills with every plugin,
 * then plays Dart: sends the calls of the file that -Dcalls names and prints every reply, event and
 * call back to Dart, then what the outside services' replacements received. The run starts those
 * replacements on loopback and points the code at them: the app SDK's backend (its settings), the
 * subscription SDK's API (its environment) and the token-swap server, which the file names as
 * `$TOKEN_SWAP_URL`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("Name a calls file: ./start calls.txt"))
        TokenSwapServer().use { tokenSwap ->
            FentenoApiServer(File(System.getProperty("fenteno.api.data"))).use { fentenoApi ->
                val backend = BackendServer.start()
                Fenteno.environment = PLYAPIEnvironment.Custom(fentenoApi.apiUrl, fentenoApi.trackingUrl, fentenoApi.paywallUrl)
                // The providers that the manifest declares, which Robolectric does not start by itself.
                Robolectric.setupContentProvider(InitializationProvider::class.java)
                Robolectric.setupContentProvider(MisanoDeeplinkInitProvider::class.java)

                val app = Robolectric.buildActivity(MainActivity::class.java).setup()
                val activity = app.get()
                val lines = calls.readLines().map { it.replace("\$TOKEN_SWAP_URL", tokenSwap.url()) }
                DartSide(app, activity.flutterEngine, ::println).run(lines)

                report("the app SDK's backend received", backend.requests)
                report("the analytics stand-in recorded", FirebaseAnalytics.getInstance(activity as Context).recorded)
                report("the attribution stand-in recorded", AppsFlyerLib.getInstance().recorded)
                report("the mobile ads stand-in recorded", MobileAds.recorded)
            }
        }
    }

    private fun report(what: String, items: List<String>) = items.toList().forEach { println("<= $what: $it") }
}
