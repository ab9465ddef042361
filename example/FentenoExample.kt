/*
 * Takes the subscription SDK through an app's calls under Robolectric against a local API server,
 * whose data folder comes from the fenteno.api.data system property. Each asynchronous call goes
 * through await, which hands the SDK a callback, moves the main looper on in 20 ms steps until the
 * callback fires or 20 s pass, prints the answer under a label and returns it. Steps run in a
 * fixed order: build, environment and start, then products, the plan that the purchase uses,
 * restore, login, attributes, subscriptions and a presentation, then logout and close. Synchronous
 * results are printed directly.
 */
import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAPIEnvironment
import io.fenteno.ext.PLYRunningMode
import io.fenteno.google.GoogleStore
import io.fenteno.models.PLYPlan
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.fenteno.FentenoApiServer
import java.io.File
import java.time.Duration

/**
 * The subscription SDK as an app uses it: built and started against the local API replacement
 * (stubs/replacement/fenteno) and the Play Billing stand-in (which answers unpaid), then products, a
 * purchase, restore, login, user attributes, subscriptions and a presentation fetch.
 * Run: mvn -q test -Dtest=FentenoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class FentenoExample {

    @Test
    fun run() {
        // A missing property makes File(null) throw; use closes the server even when a step
        // throws.
        FentenoApiServer(File(System.getProperty("fenteno.api.data"))).use { server ->
            // What Android does at process start: run the manifest's startup provider.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            // The activity that the purchase is made from.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            Fenteno.Builder(RuntimeEnvironment.getApplication())
                .apiKey("example-api-key")
                .stores(listOf(GoogleStore()))
                .runningMode(PLYRunningMode.Full)
                .logLevel(LogLevel.WARN)
                .build()
            // Set after build but before start, so start and every later request use the local
            // server's URLs.
            Fenteno.environment = PLYAPIEnvironment.Custom(server.apiUrl, server.trackingUrl, server.paywallUrl)

            await("start") { done -> Fenteno.start { configured, error -> done("configured=$configured error=${error?.message}") } }

            // One line per product: each plan's vendor id and localized price, plus the offer id
            // when the plan has a yearly_trial promo offer.
            await("products") { done ->
                Fenteno.allProducts(onSuccess = { products ->
                    done(products.joinToString("\n") { product ->
                        "  ${product.vendorId}: " + product.plans.joinToString(", ") { plan ->
                            "${plan.vendorId} ${plan.localizedFullPrice()}" + (plan.getPromoOffer("yearly_trial")?.let { " (offer ${it.vendorId})" } ?: "")
                        }
                    })
                }, onError = { done("error ${it.message}") })
            }

            // The type argument is nullable because onError answers null; monthly is also null on
            // timeout, and the !! below then throws.
            val monthly = await<PLYPlan?>("plan premium_monthly", show = { "${it?.name} (${it?.type}, level ${it?.level})" }) { done ->
                Fenteno.plan("premium_monthly", onSuccess = { done(it) }, onError = { done(null) })
            }
            // Either handler ends the wait: a completed purchase or an error message.
            await("purchase premium_monthly") { done ->
                Fenteno.purchase(activity, monthly!!, resultHandler = { done("purchased ${it?.vendorId}") },
                    errorHandler = { done("not completed: ${it.message}") })
            }

            await("restore") { done ->
                Fenteno.restoreAllProducts(onSuccess = { done("restored ${it?.vendorId}") }, onError = { done("error: ${it.message}") })
            }

            await("login alice") { done -> Fenteno.userLogin("alice") { transferred -> done("transferred=$transferred") } }
            println("anonymous=${Fenteno.isAnonymous()}")

            Fenteno.setUserAttribute("tier", "vip")
            Fenteno.incrementUserAttribute("sessions", 3)
            // The printed map shows the attribute values after these three calls.
            Fenteno.decrementUserAttribute("sessions")
            println("user attributes: ${Fenteno.userAttributes()}")

            await("subscriptions") { done ->
                Fenteno.userSubscriptions(invalidateCache = true,
                    onSuccess = { list -> done("${list.size} active: " + list.joinToString { it.plan.vendorId ?: "" }) },
                    onError = { done("error: ${it.message}") })
            }

            await("presentation for placement onboarding") { done ->
                Fenteno.fetchPresentationForPlacement("onboarding") { presentation, error ->
                    done(presentation?.let { "${it.id} type=${it.type} plans=${it.plans.map { p -> p.planVendorId }} headline=${it.metadata?.get("headline")}" }
                        ?: "error: ${error?.message}")
                }
            }

            // The anonymity state is printed again after logout to compare with the value after
            // login.
            Fenteno.userLogout()
            println("after logout anonymous=${Fenteno.isAnonymous()}")
            Fenteno.close()
        }
    }

    /** Runs block, lets the main looper run until block calls back (at most 20 s), prints and returns the answer. */
    private fun <T> await(label: String, show: (T) -> String = { it.toString() }, block: ((T) -> Unit) -> Unit): T? {
        // NONE marks "no answer yet", which is not the same as an answer of null such as the
        // plan's onError gives.
        var result: Any? = NONE
        // The block may answer at once, in which case the loop below does not run.
        block { result = it }
        val end = System.currentTimeMillis() + 20_000
        // A deadline of 20 s of real time, about 1000 rounds of 20 ms.
        while (result === NONE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // The main looper's clock only moves when told: it follows the time that passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        @Suppress("UNCHECKED_CAST")
        println("$label: " + if (result === NONE) "no answer" else show(result as T))
        // A timeout and a null answer both return null; only the printed line tells them apart.
        @Suppress("UNCHECKED_CAST")
        return if (result === NONE) null else result as T
    }

    private companion object {
        /**
         * A fresh object compared by identity, so no answer that the SDK passes can equal it.
         */
        val NONE = Any()
    }
}
