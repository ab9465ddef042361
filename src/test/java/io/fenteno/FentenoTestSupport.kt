package io.fenteno

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import com.android.billingclient.api.PlayStandIn
import com.android.billingclient.api.Purchase
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAPIEnvironment
import io.fenteno.ext.PLYRunningMode
import io.fenteno.google.GoogleStore
import io.fenteno.managers.PLYStoreManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import replacement.fenteno.FentenoApiServer
import java.io.File
import java.time.Duration

/**
 * Starts the API replacement and builds and starts the SDK against it, as an app does; the Play
 * stand-in starts unpaid and empty.
 */
internal class FentenoTestSupport(runningMode: PLYRunningMode = PLYRunningMode.Full, before: () -> Unit = {}) : AutoCloseable {
    val server = FentenoApiServer(File(System.getProperty("fenteno.api.data")))
    val activity: Activity

    init {
        PlayStandIn.payment = null
        PlayStandIn.purchases.clear()
        PlayStandIn.history.clear()
        PLYStoreManager.availableStores.clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Fenteno.Builder(RuntimeEnvironment.getApplication())
            .apiKey("example-api-key")
            .stores(listOf(GoogleStore()))
            .runningMode(runningMode)
            .logLevel(LogLevel.ERROR)
            .build()
        Fenteno.environment = PLYAPIEnvironment.Custom(server.apiUrl, server.trackingUrl, server.paywallUrl)
        before()
        check(await<Boolean> { done -> Fenteno.start { configured, _ -> done(configured) } } == true)
    }

    fun requests(pathEnd: String) = server.requests.filter { it.path.endsWith(pathEnd) }

    override fun close() {
        Fenteno.close()
        idle()
        server.close()
    }

    companion object {
        /** Makes the Play stand-in paid: the user pays in each launched flow, which buys the product. */
        fun pay() {
            PlayStandIn.payment = { details, activity -> Purchase.of(details.productId, activity.packageName, details.productType) }
        }

        /** Runs block and the main looper until block calls back (at most 15 s); the answer, or null. */
        fun <T> await(block: ((T) -> Unit) -> Unit): T? {
            val none = Any()
            var result: Any? = none
            block { result = it }
            until(15_000) { result !== none }
            @Suppress("UNCHECKED_CAST")
            return if (result === none) null else result as T
        }

        /** Runs the main looper until condition holds or timeoutMs passes; the condition's last value. */
        fun until(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition() && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                // The main looper's clock only moves when told: it follows the time that passed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            return condition()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
