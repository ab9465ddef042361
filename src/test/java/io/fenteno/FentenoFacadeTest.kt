package io.fenteno

import android.net.Uri
import android.os.Parcel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PlayStandIn
import io.fenteno.FentenoTestSupport.Companion.await
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.ext.Attribute
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentationType
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PurchaseListener
import io.fenteno.ext.State
import io.fenteno.ext.UIListener
import io.fenteno.ext.fetchPresentation
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYUserAttributeManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One test per job of the facade io.fenteno.ext.Fenteno, against the API replacement and the
 * Play stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FentenoFacadeTest {

    /**
     * Both callbacks feed await, with onError answering null, so an unknown plan, a failed fetch
     * or a 15 s timeout all end in a NullPointerException from !! that fails the calling test.
     */
    private fun plan(vendorId: String): PLYPlan =
        await<PLYPlan?> { done -> Fenteno.plan(vendorId, onSuccess = { done(it) }, onError = { done(null) }) }!!

    /** Holds a purchase of the plan's store product in the Play stand-in, as if bought earlier. */
    private fun holdPurchase(support: FentenoTestSupport, storeProductId: String, type: String = BillingClient.ProductType.SUBS) =
        Purchase.of(storeProductId, support.activity.packageName, type).also { PlayStandIn.purchases.add(it) }

    /**
     * The assertions run in order after start, so the last one shows that start and every lookup
     * here caused exactly one configuration request. The vendor id order is the order the facade
     * lists products.
     */
    @Test
    fun builderAndStartLoadProductsWithStorePrices() = FentenoTestSupport().use { support ->
        val products = await<List<io.fenteno.models.PLYProduct>> { done -> Fenteno.allProducts(onSuccess = done, onError = { done(emptyList()) }) }!!
        assertEquals(listOf("premium", "extras"), products.map { it.vendorId })
        // The price is compared as the whole localized string, currency sign included, so a change
        // in how prices are formatted shows up here.
        assertEquals("€4.99", plan("premium_monthly").localizedPrice())
        assertEquals("premium", await<io.fenteno.models.PLYProduct?> { done -> Fenteno.product("premium", onSuccess = done, onError = { done(null) }) }?.vendorId)
        assertEquals(1, support.requests("/configuration").size)
    }

    @Test
    fun purchaseOnUnpaidStoreEndsNotCompleted() = FentenoTestSupport().use { support ->
        val error = await<PLYError?> { done ->
            Fenteno.purchase(support.activity, plan("premium_monthly"), resultHandler = { done(null) }, errorHandler = done)
        }
        assertTrue(error is PLYError)
        assertTrue(Fenteno.purchaseState.value is State.Error)
        assertTrue(support.requests("/playstore/purchases").isEmpty())
    }

    @Test
    fun paidPurchaseIsValidatedAndListedInSubscriptions() = FentenoTestSupport().use { support ->
        FentenoTestSupport.pay()
        // After pay, the launched flow buys premium_yearly, and the plan comes back through
        // resultHandler.
        val bought = await<PLYPlan?> { done ->
            Fenteno.purchase(support.activity, plan("premium_yearly"), resultHandler = done, errorHandler = { done(null) })
        }
        assertEquals("premium_yearly", bought?.vendorId)
        // invalidate is true so the list is asked of the server, which must now hold the new
        // purchase.
        val subscriptions = await<List<PLYSubscriptionData>> { done ->
            Fenteno.userSubscriptions(true, onSuccess = done, onError = { done(emptyList()) })
        }!!
        assertEquals(listOf("premium_yearly"), subscriptions.map { it.plan.vendorId })
    }

    @Test
    fun restoreAndSilentRestoreValidateHeldPurchases() = FentenoTestSupport().use { support ->
        holdPurchase(support, "lifetime_unlock", BillingClient.ProductType.INAPP)
        // The held in-app product maps back to the plan with vendor id lifetime.
        val restored = await<PLYPlan?> { done -> Fenteno.restoreAllProducts(onSuccess = done, onError = { done(null) }) }
        assertEquals("lifetime", restored?.vendorId)
        // Success and error both go into the same await, so the type check on the next line tells
        // which callback answered.
        val silent = await<Any?> { done -> Fenteno.silentRestoreAllProducts(onSuccess = { done(it) }, onError = { done(it) }) }
        assertTrue(silent is PLYPlan)
        // Each of the two restores posts once to the restore route.
        assertEquals(2, support.requests("/playstore/purchases/restore").size)
    }

    @Test
    fun synchronizeSendsHeldPurchasesToTheObserveRoute() = FentenoTestSupport().use { support ->
        holdPurchase(support, "premium_sub")
        // synchronize takes no callback, so until polls the recorded requests while running the
        // looper, for up to 10 s.
        Fenteno.synchronize()
        assertTrue(until { support.requests("/playstore/purchases/observe").isNotEmpty() })
    }

    @Test
    fun userSubscriptionsComeFromCacheUnlessInvalidated() = FentenoTestSupport().use { support ->
        val fetch = { invalidate: Boolean -> await<List<PLYSubscriptionData>> { done -> Fenteno.userSubscriptions(invalidate, onSuccess = done, onError = { done(emptyList()) }) } }
        fetch(true)
        // Counted after a first invalidating fetch, so requests made during start stay out of the
        // comparison.
        val calls = support.requests("user_purchases").size
        fetch(false)
        // With invalidate false the answer comes from the cache, and no request is added.
        assertEquals(calls, support.requests("user_purchases").size)
        Thread.sleep(1100) // past the request limitation threshold of the configuration
        fetch(true)
        // Once the threshold has passed, an invalidating fetch adds exactly one request.
        assertEquals(calls + 1, support.requests("user_purchases").size)
    }

    @Test
    fun purchaseHistoryAndPastSubscriberFollowThePlayHistory() {
        // Two supports are used in turn because the history has to be in place before start, which
        // the before hook allows: it runs after build and before start.
        FentenoTestSupport().use {
            assertTrue(Fenteno.purchaseHistory().isEmpty())
            assertFalse(await<Boolean> { done -> Fenteno.isPastSubscriber(done) }!!)
        }
        // A subscription bought earlier and no longer held.
        FentenoTestSupport(before = {
            PlayStandIn.history.add(Purchase.of("premium_sub", "com.example.app", BillingClient.ProductType.SUBS))
        }).use {
            // The store product premium_sub in the history maps to the plan premium_monthly, and
            // that past purchase alone makes isPastSubscriber answer true.
            assertEquals(listOf("premium_monthly"), Fenteno.purchaseHistory().map { it.vendorId })
            assertTrue(await<Boolean> { done -> Fenteno.isPastSubscriber(done) }!!)
        }
    }

    @Test
    fun loginTransfersAnonymousPurchasesAndLogoutMakesAnonymous() = FentenoTestSupport().use { support ->
        Fenteno.userLogout()
        FentenoTestSupport.pay()
        await<PLYPlan?> { done -> Fenteno.purchase(support.activity, plan("premium_monthly"), resultHandler = done, errorHandler = { done(null) }) }
        // The System.nanoTime suffix gives a different user id on each run. The login answers true
        // because the anonymous user's purchase is transferred, and the server records one
        // transfer.
        val transferred = await<Boolean> { done -> Fenteno.userLogin("bob-${System.nanoTime()}") { done(it) } }
        assertEquals(true, transferred)
        assertFalse(Fenteno.isAnonymous())
        assertEquals(1, support.requests("/users/transfers").size)
        Fenteno.userLogout()
        assertTrue(Fenteno.isAnonymous())
    }

    @Test
    fun userAttributesSetIncrementDecrementClearAndGet() = FentenoTestSupport().use {
        // Attributes live in the global facade and outlast earlier tests, so they are cleared
        // first.
        Fenteno.clearUserAttributes()
        Fenteno.setUserAttribute("tier", "gold")
        Fenteno.incrementUserAttribute("visits", 5)
        Fenteno.decrementUserAttribute("visits", 2)
        assertEquals("gold", Fenteno.userAttribute("tier"))
        // Incrementing by 5 and decrementing by 2 gives 5 - 2 = 3, kept as an Int.
        assertEquals(3, Fenteno.userAttribute("visits"))
        Fenteno.clearUserAttribute("tier")
        // Clearing one key leaves the others in place.
        assertEquals(mapOf("visits" to 3), Fenteno.userAttributes())
    }

    @Test
    fun userAttributesReadBackFromTheirFileKeepTheirTypes() = FentenoTestSupport().use {
        Fenteno.clearUserAttributes()
        Fenteno.setUserAttribute("visits", 3)
        Fenteno.setUserAttribute("trial", true)
        val file = java.io.File.createTempFile("user_attributes", ".json")
        // Saving to a temporary file, clearing, and reading back runs the file round trip. A value
        // read back as Long, Double or String would fail the map comparison against the Int 3 and
        // the Boolean true.
        java.io.FileOutputStream(file).use { PLYUserAttributeManager.saveInFile(it) }
        Fenteno.clearUserAttributes()
        java.io.FileInputStream(file).use { PLYUserAttributeManager.readFromFile(it) }
        assertEquals(mapOf("visits" to 3, "trial" to true), Fenteno.userAttributes())
    }

    @Test
    fun integrationAttributesAreSentAsHeaders() = FentenoTestSupport().use { support ->
        Fenteno.setAttribute(Attribute.ADJUST_ID, "adjust-42")
        await<List<PLYSubscriptionData>> { done -> Fenteno.userSubscriptions(true, onSuccess = done, onError = { done(emptyList()) }) }
        // The attribute set above rides on later requests: the last user_purchases request carries
        // it in the x-adjust-id header.
        assertEquals("adjust-42", support.requests("user_purchases").last().headers["x-adjust-id"])
    }

    @Test
    fun listenersReceiveEventsAndPurchaseStates() = FentenoTestSupport().use { support ->
        val events = mutableListOf<String>()
        val states = mutableListOf<State>()
        Fenteno.eventListener = object : EventListener { override fun onEvent(event: PLYEvent) { events.add(event.name) } }
        Fenteno.purchaseListener = object : PurchaseListener { override fun onPurchaseStateChanged(state: State) { states.add(state) } }
        await<PLYError?> { done -> Fenteno.purchase(support.activity, plan("premium_monthly"), resultHandler = { done(null) }, errorHandler = done) }
        // The failure event is polled with until rather than checked right after await, so an
        // event delivered after the error handler is still seen.
        assertTrue(until { "IN_APP_PURCHASE_FAILED" in events })
        assertTrue(events.contains("IN_APP_PURCHASING"))
        assertTrue(states.any { it is State.Error })
    }

    @Test
    fun fetchPresentationByIdAndForPlacement() = FentenoTestSupport().use {
        // The callback gets a presentation or an error. done takes whichever is non-null, so a
        // failed fetch shows up as a ClassCastException on the cast below.
        val byId = await<Any?> { done -> Fenteno.fetchPresentation(PLYPresentationViewProperties(presentationId = "main_paywall")) { p, e -> done(p ?: e) } }
        assertEquals("main_paywall", (byId as io.fenteno.ext.PLYPresentation).id)
        assertEquals(PLYPresentationType.NORMAL, byId.type)
        // Handed between activities, the presentation keeps its metadata.
        val parcel = Parcel.obtain()
        byId.writeToParcel(parcel, 0)
        // The parcel must be rewound to position 0, otherwise reading starts where writing ended.
        parcel.setDataPosition(0)
        assertEquals("Go premium", io.fenteno.ext.PLYPresentation.CREATOR.createFromParcel(parcel).metadata?.getStringWithoutTags("headline"))
        parcel.recycle()
        val forPlacement = await<Any?> { done -> Fenteno.fetchPresentationForPlacement("settings") { p, e -> done(p ?: e) } }
        // The placement settings yields a deactivated presentation, yet an object still comes
        // back, and it carries the placement id.
        assertEquals(PLYPresentationType.DEACTIVATED, (forPlacement as io.fenteno.ext.PLYPresentation).type)
        assertEquals("settings", forPlacement.placementId)
    }

    @Test
    fun aFetchCancelledByItsCallerEndsAsACancellationNotAnError() = FentenoTestSupport().use {
        // withTimeout(1) cancels the suspending fetch after 1 ms. TimeoutCancellationException is
        // a CancellationException, so the test passes only if the cancellation is not turned into
        // a PLYError. The exception's toString is the failure message.
        val outcome = runCatching { runBlocking { withTimeout(1) { Fenteno.fetchPresentation(presentationId = "main_paywall") } } }
        assertTrue(outcome.exceptionOrNull().toString(), outcome.exceptionOrNull() is CancellationException)
    }

    @Test
    fun deeplinkCheckHandlesOnlySdkLinksAndHandsViewsToTheUiListener() = FentenoTestSupport().use {
        val views = mutableListOf<PLYUIViewType?>()
        Fenteno.uiListener = object : UIListener {
            override fun onView(view: android.view.View?, type: PLYUIViewType?) { views.add(type) }
            override fun onAlert(alert: PLYAlertMessage?) {}
            override fun getActivity() = it.activity
        }
        // Deeplinks are checked only after the test sets this flag.
        Fenteno.readyToOpenDeeplink = true
        assertFalse(Fenteno.isDeeplinkHandled(Uri.parse("https://example.com/other")))
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("myapp://ply/presentations/main_paywall")))
        // The view reaches uiListener.onView later on the looper, hence until.
        assertTrue(until { views.contains(PLYUIViewType.PRESENTATION) })
    }

    @Test
    fun updateBillingLinkWithoutAUiListenerOpensThePaymentSettings() = FentenoTestSupport().use {
        // With no UI listener, the update_billing link starts an ACTION_VIEW activity instead, and
        // Robolectric's shadow application records it as the next started activity.
        Fenteno.uiListener = null
        Fenteno.readyToOpenDeeplink = true
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("myapp://ply/update_billing")))
        val opened = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun themeModeIsKeptAndDrivesDarkMode() = FentenoTestSupport().use {
        Fenteno.setThemeMode(PLYThemeMode.DARK)
        assertEquals(PLYThemeMode.DARK, Fenteno.getThemeMode())
        // The theme mode is both read back and used by PLYPresentationManager to decide dark mode:
        // on for DARK, off for LIGHT.
        assertTrue(PLYPresentationManager.isDarkModeEnabled())
        Fenteno.setThemeMode(PLYThemeMode.LIGHT)
        assertFalse(PLYPresentationManager.isDarkModeEnabled())
    }

    @Test
    fun flutterSubscriptionsActivityOpensTheSubscriptionsFragment() = FentenoTestSupport().use {
        val activity = org.robolectric.Robolectric.buildActivity(io.fenteno.fenteno_flutter.PLYSubscriptionsActivity::class.java).setup().get()
        // setup runs create, start and resume. Idling the looper then lets the fragment
        // transaction, which commits asynchronously, finish before the tag lookup.
        FentenoTestSupport.idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SubscriptionsFragment"))
    }

    @Test
    fun closeDropsListenersAndDisconnectsTheStore() {
        // Not used in use, so close can be called by hand and the state after it checked.
        val support = FentenoTestSupport()
        Fenteno.purchaseListener = object : PurchaseListener { override fun onPurchaseStateChanged(state: State) {} }
        // Closing clears purchaseListener and leaves the store unavailable.
        support.close()
        assertNull(Fenteno.purchaseListener)
        assertFalse(io.fenteno.managers.PLYStoreManager.isStoreAvailable())
    }
}
