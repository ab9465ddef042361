/*
 * Adapts the Fenteno SDK to PaywallProvider. configure must run before the other calls: it
 * installs the event delegate, then builds and starts the SDK. showOffer and purchase need an
 * activity from setActivity, held only weakly. The delegate reads presentationContext and
 * eventCallback through lambdas at each event, so whatever the latest showOffer stored is what
 * later events use. Plans map to PaywallProduct by distribution type: consumable and
 * non-consumable plans become in-app purchases, and every other type becomes a subscription.
 */
package com.library.misano.paywall.fenteno

import android.app.Activity
import android.content.Context
import com.library.misano.paywall.InAppPurchaseProduct
import com.library.misano.paywall.InAppPurchaseType
import com.library.misano.paywall.PaywallEvent
import com.library.misano.paywall.PaywallProduct
import com.library.misano.paywall.PaywallProvider
import com.library.misano.paywall.PaywallPurchaseResult
import com.library.misano.paywall.PurchasedProduct
import com.library.misano.paywall.SubscriptionPeriod
import com.library.misano.paywall.SubscriptionProduct
import com.library.misano.utils.SdkLogger
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.google.GoogleStore
import io.fenteno.models.PLYPeriodUnit
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.PLYActivity
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.time.Instant
import java.util.Date

/**
 * Paywall provider over the Fenteno subscription SDK.
 *
 * The SDK is configured with the API key and running mode, placements are shown in the SDK's own
 * paywall screen, and products, purchases and restores go through its facade. Every SDK event
 * reaches the consumer of the current [showOffer] through [FentenoEventDelegate].
 */
class FentenoPaywallProvider(
    private val context: Context,
    private val apiKey: String,
    private val runningMode: FentenoRunningMode = FentenoRunningMode.FULL,
) : PaywallProvider {

    /**
     * Weak so a finished activity is not kept alive; once it is collected, showOffer and purchase
     * fail with IllegalStateException until setActivity is called again.
     */
    private var activity: WeakReference<Activity>? = null

    /** Context of the presentation on screen, attached to every event it sends. */
    private var presentationContext: Map<String, Any> = emptyMap()

    /** Event callback of the last showOffer. */
    private var eventCallback: ((PaywallEvent, Map<String, Any>) -> Unit)? = null

    /**
     * Replaces any earlier reference, so the last activity set is the one paywalls and purchases
     * use.
     */
    override fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun configure() {
        // Installed before the SDK is built and started. The revenue lookup fetches the plan by id
        // and passes its amount and currency on, or two nulls when the plan is unknown or the
        // lookup fails.
        Fenteno.eventListener = FentenoEventDelegate(
            contextProvider = { presentationContext },
            resolveRevenueAndCurrency = { planId, callback ->
                Fenteno.plan(
                    planId,
                    onSuccess = { plan -> callback(plan?.amount(), plan?.currencyCode()) },
                    onError = { callback(null, null) },
                )
            },
            callbackProvider = { eventCallback },
            onPostDispatch = { event -> SdkLogger.d(TAG, "Fenteno event dispatched: $event") },
        )
        // Builds the SDK with the stored key, Google Play as its only store, and the running mode
        // converted by toPLYRunningMode.
        Fenteno.Builder(context)
            .apiKey(apiKey)
            .stores(listOf(GoogleStore()))
            .runningMode(runningMode.toPLYRunningMode())
            .build()
        // configure returns nothing, so a failed start is visible only in this debug log line.
        Fenteno.start { isConfigured, error ->
            SdkLogger.d(TAG, "Fenteno configured: $isConfigured ${error?.message ?: ""}")
        }
    }

    override fun preloadOffers(placementIds: List<String>) {
        // Each fetch is started without waiting for the previous one; the fetched presentation is
        // ignored here and only failures are logged. An empty list does nothing.
        placementIds.forEach { placementId ->
            Fenteno.fetchPresentationForPlacement(placementId) { _, error ->
                if (error != null) SdkLogger.w(TAG, "Preload of $placementId failed: ${error.message}")
            }
        }
    }

    override fun setUserId(uid: String) {
        Fenteno.userLogin(uid)
    }

    /**
     * Reads the SDK's anonymousUserId property; what it holds after setUserId is up to the SDK.
     */
    override fun getAppUserId(): String? = Fenteno.anonymousUserId

    override fun logout() {
        Fenteno.userLogout()
    }

    /**
     * Success here only means the paywall screen was launched; purchases, closes and other
     * outcomes arrive later as events through onEvent.
     */
    override fun showOffer(
        placementId: String,
        context: Map<String, Any?>,
        onEvent: (PaywallEvent, Map<String, Any?>) -> Unit,
        completion: (Result<Unit>) -> Unit
    ) {
        val activity = activity?.get()
        // The check comes first, so a failed call leaves the previous context and callback in
        // place.
        if (activity == null) {
            completion(Result.failure(IllegalStateException("No activity to show the paywall from")))
            return
        }
        // Null values are dropped to fit Map<String, Any>, e.g. {source=home, promo=null} is
        // stored as {source=home}.
        presentationContext = context.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        // Replaces the callback of any earlier showOffer, so from now on every event the delegate
        // dispatches goes to this onEvent.
        eventCallback = { event, params -> onEvent(event, params) }
        activity.startActivity(PLYActivity.newIntent(activity, PLYActivity.Properties(placementId = placementId)))
        // Reported right after startActivity returns, before the paywall has loaded or been shown.
        completion(Result.success(Unit))
    }

    override fun restorePurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        // After a successful restore, the list passed on is whatever getPurchases reads
        // afterwards, not a list built from the restore itself.
        Fenteno.restoreAllProducts(
            onSuccess = { getPurchases(completion) },
            onError = { error -> completion(Result.failure(error)) },
        )
    }

    override fun getPurchases(completion: (Result<List<PurchasedProduct>>) -> Unit) {
        // With invalidateCache false the SDK may answer from its cache; each record is mapped by
        // toPurchasedProduct.
        Fenteno.userSubscriptions(
            invalidateCache = false,
            onSuccess = { subscriptions -> completion(Result.success(subscriptions.map { it.toPurchasedProduct() })) },
            onError = { error -> completion(Result.failure(error)) },
        )
    }

    override fun getProducts(completion: (Result<List<PaywallProduct>>) -> Unit) {
        // Plans of all products are flattened into one list, one PaywallProduct per plan, e.g. two
        // products with 2 and 3 plans give 5 entries.
        Fenteno.allProducts(
            onSuccess = { products -> completion(Result.success(products.flatMap { it.plans }.map { it.toPaywallProduct() })) },
            onError = { error -> completion(Result.failure(error)) },
        )
    }

    override fun purchase(
        product: PaywallProduct,
        completion: (Result<PaywallPurchaseResult>) -> Unit
    ) {
        val activity = activity?.get()
        if (activity == null) {
            completion(Result.failure(IllegalStateException("No activity to purchase from")))
            return
        }
        // product.id is looked up as a plan before buying; a lookup error reaches completion
        // unchanged.
        Fenteno.plan(
            product.id,
            onSuccess = { plan ->
                if (plan == null) {
                    // No purchase is started for an unknown id.
                    completion(Result.failure(NoSuchElementException("Unknown product: ${product.id}")))
                } else {
                    // On success the purchases are reloaded and the result holds the product id,
                    // the current time and that list; if reloading fails, the purchase still
                    // succeeds with an empty list.
                    Fenteno.purchase(
                        activity,
                        plan,
                        resultHandler = {
                            getPurchases { purchases ->
                                completion(Result.success(PaywallPurchaseResult(product.id, Date(), purchases.getOrDefault(emptyList()))))
                            }
                        },
                        errorHandler = { error -> completion(Result.failure(error)) },
                    )
                }
            },
            onError = { error -> completion(Result.failure(error)) },
        )
    }

    /**
     * Products are identified by vendorId when it is set, else by the plan's id.
     */
    private fun PLYPlan.productId(): String = vendorId ?: id

    /**
     * Any type other than the two one-time kinds, UNKNOWN included, ends up as a subscription.
     */
    private fun PLYPlan.toPaywallProduct(): PaywallProduct = when (type) {
        DistributionType.CONSUMABLE -> PaywallProduct.InAppPurchase(toInAppPurchaseProduct(InAppPurchaseType.CONSUMABLE))
        DistributionType.NON_CONSUMABLE -> PaywallProduct.InAppPurchase(toInAppPurchaseProduct(InAppPurchaseType.NON_CONSUMABLE))
        else -> PaywallProduct.Subscription(toSubscriptionProduct())
    }

    /**
     * Title falls back to the product id and description is always empty; a plan with no period
     * gets SubscriptionPeriod(1, MONTH).
     */
    private fun PLYPlan.toSubscriptionProduct() = SubscriptionProduct(
        id = productId(),
        title = name ?: productId(),
        description = "",
        price = BigDecimal.valueOf(amount()),
        localizedPriceString = localizedPrice(),
        currencyCode = currencyCode(),
        period = period()?.let { SubscriptionPeriod(it.numberOfUnit, it.unit.toPeriodUnit()) }
            ?: SubscriptionPeriod(1, SubscriptionPeriod.Unit.MONTH),
    )

    /**
     * Same field mapping as toSubscriptionProduct, with no period and the type the caller chose.
     */
    private fun PLYPlan.toInAppPurchaseProduct(type: InAppPurchaseType) = InAppPurchaseProduct(
        id = productId(),
        title = name ?: productId(),
        description = "",
        price = BigDecimal.valueOf(amount()),
        localizedPriceString = localizedPrice(),
        currencyCode = currencyCode(),
        type = type,
    )

    /**
     * Maps each SDK period unit to the unit of the same name.
     */
    private fun PLYPeriodUnit.toPeriodUnit() = when (this) {
        PLYPeriodUnit.DAY -> SubscriptionPeriod.Unit.DAY
        PLYPeriodUnit.WEEK -> SubscriptionPeriod.Unit.WEEK
        PLYPeriodUnit.MONTH -> SubscriptionPeriod.Unit.MONTH
        PLYPeriodUnit.YEAR -> SubscriptionPeriod.Unit.YEAR
    }

    /**
     * Consumables carry their purchase time, or the current time when it is missing or unreadable;
     * non-consumables carry no date; any other type is a subscription whose next renewal date may
     * be null.
     */
    private fun PLYSubscriptionData.toPurchasedProduct(): PurchasedProduct = when (plan.type) {
        DistributionType.CONSUMABLE -> PurchasedProduct.Consumable(
            plan.productId(),
            plan.toInAppPurchaseProduct(InAppPurchaseType.CONSUMABLE),
            parseDate(data.purchasedAt) ?: Date(),
        )
        DistributionType.NON_CONSUMABLE -> PurchasedProduct.NonConsumable(
            plan.productId(),
            plan.toInAppPurchaseProduct(InAppPurchaseType.NON_CONSUMABLE),
        )
        else -> PurchasedProduct.Subscription(
            plan.productId(),
            plan.toSubscriptionProduct(),
            parseDate(data.nextRenewalAt),
        )
    }

    /**
     * Null, or text Instant.parse cannot read, gives null instead of throwing.
     */
    private fun parseDate(value: String?): Date? =
        value?.let { runCatching { Date.from(Instant.parse(it)) }.getOrNull() }

    private companion object {
        const val TAG = "FentenoPaywallProvider"
    }
}
