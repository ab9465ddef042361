package io.fenteno

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStandIn
import com.android.billingclient.api.Purchase
import io.fenteno.FentenoTestSupport.Companion.await
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.common.PlanTagHelper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationMetadata
import io.fenteno.ext.PLYRunningMode
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the facade's jobs rest on: plan and offer pricing, receipt states, running-mode
 * gates, request throttling and user transfer.
 */
@RunWith(RobolectricTestRunner::class)
class FentenoRulesTest {

    /**
     * Fails the calling test through !! when the plan fetch errors or times out.
     */
    private fun plan(vendorId: String): PLYPlan =
        await<PLYPlan?> { done -> Fenteno.plan(vendorId, onSuccess = { done(it) }, onError = { done(null) }) }!!

    @Test
    fun planPricesComeFromTheStoreAndOffersFromTheirPhases() = FentenoTestSupport().use {
        val monthly = plan("premium_monthly")
        val yearly = plan("premium_yearly")
        // amount is a Double, so the comparison allows a delta of 0.001.
        assertEquals(4.99, monthly.amount(), 0.001)
        assertEquals(39.99, yearly.amount(), 0.001)
        // 39.99 a year against 4.99 a month (59.88 a year): a third less.
        assertEquals("33%", yearly.discountPercentage(monthly))
        // With no plan to compare against, the discount text is a dash.
        assertEquals("-", yearly.discountPercentage(null))
        // PlanTagHelper.parse is suspending, hence runBlocking. The tag {{QUARTERLY_AMOUNT}} must
        // render exactly as the yearly plan's quarterly equivalent price.
        assertEquals(yearly.quarterlyEquivalentPrice(), runBlocking { PlanTagHelper.parse("{{QUARTERLY_AMOUNT}}", yearly) })
        // hasFreeTrial takes an offer id: the yearly plan has the offer free-trial, and a null id
        // answers false.
        assertTrue(yearly.hasFreeTrial("free-trial"))
        assertFalse(yearly.hasFreeTrial(null))
        assertFalse(monthly.isEligibleToIntroOffer())
    }

    @Test
    fun aReceiptTheServerRefusesEndsTheRestoreWithItsMessage() = FentenoTestSupport().use { support ->
        // Bought by one user, then restored by another: the server answers FAILED.
        FentenoTestSupport.pay()
        // Logging in one user, buying lifetime, then logging in a second user makes the restore
        // send a purchase the server ties to the first user. The refusal's message reaches
        // onError.
        Fenteno.userLogin("owner-${System.nanoTime()}")
        await<PLYPlan?> { done -> Fenteno.purchase(support.activity, plan("lifetime"), resultHandler = done, errorHandler = { done(null) }) }
        Fenteno.userLogin("other-${System.nanoTime()}")
        val error = await<PLYError?> { done -> Fenteno.restoreAllProducts(onSuccess = { done(null) }, onError = done) }
        assertTrue(error?.message.orEmpty().contains("belongs to another user"))
    }

    @Test
    fun paywallObserverModeRefusesPurchaseAndRestoreButSynchronizes() = FentenoTestSupport(PLYRunningMode.PaywallObserver).use { support ->
        PlayStandIn.purchases.add(Purchase.of("premium_sub", support.activity.packageName, BillingClient.ProductType.SUBS))
        // In PaywallObserver mode, purchase and restore both end with PLYError.Configuration.
        // Synchronize still posts the held subscription to the observe route, and nothing reaches
        // the validation route.
        val purchaseError = await<PLYError?> { done -> Fenteno.purchase(support.activity, plan("premium_monthly"), errorHandler = done) }
        assertEquals(PLYError.Configuration, purchaseError)
        assertEquals(PLYError.Configuration, await<PLYError?> { done -> Fenteno.restoreAllProducts(onError = done) })
        Fenteno.synchronize()
        assertTrue(until { support.requests("/playstore/purchases/observe").isNotEmpty() })
        assertTrue(support.requests("/playstore/purchases").isEmpty())
    }

    @Test
    fun aRestrictedRequestRepeatedWithinTheThresholdIsRefused() = FentenoTestSupport().use { support ->
        val calls = support.requests("/configuration").size
        // Start already requested the configuration. This call through PLYManager.network comes
        // within the threshold, answers code 521 and adds no request on the server.
        val second = runBlocking { PLYManager.network { PLYManager.apiService.getConfiguration() } }
        assertEquals(521, second.code())
        assertEquals(calls, support.requests("/configuration").size)
        Thread.sleep(1100)
        // After 1100 ms the threshold has passed, and a direct call reaches the server once.
        runBlocking { PLYManager.apiService.getConfiguration() }
        assertEquals(calls + 1, support.requests("/configuration").size)
    }

    @Test
    fun loginTransfersOnlyWhenTheAnonymousUserPurchased() = FentenoTestSupport().use { support ->
        Fenteno.userLogout()
        // No purchase was made while anonymous, so both logins answer false. The second one also
        // switches from a logged-in user, and neither makes a transfer request.
        assertEquals(false, await<Boolean> { done -> Fenteno.userLogin("carol-${System.nanoTime()}") { done(it) } })
        assertEquals(false, await<Boolean> { done -> Fenteno.userLogin("dave-${System.nanoTime()}") { done(it) } })
        assertTrue(support.requests("/users/transfers").isEmpty())
    }

    @Test
    fun presentationMetadataWithANestedObjectIsLoggedAndRead() = FentenoTestSupport().use {
        val metadata = PLYPresentationMetadata(buildJsonObject { put("theme", buildJsonObject { put("color", "red") }) })
        // log is suspending, and a nested object must not break it. Afterwards getJsonObject
        // followed by getString reads the nested value.
        runBlocking { metadata.log() }
        assertEquals("red", metadata.getJsonObject("theme")?.getString("color"))
    }
}
