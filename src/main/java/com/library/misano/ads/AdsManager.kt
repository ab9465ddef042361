package com.library.misano.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.library.misano.analytics.AnalyticsService
import com.library.misano.config.ConfigManager
import com.library.misano.config.models.SpiderWeb
import com.library.misano.utils.SdkLogger

/**
 * Handles loading and showing of interstitial ads and paywalls.
 *
 * @param getActivity Provides the current Activity used when showing ads and paywalls.
 *
 * This manager allows external customization of ad providers (AdMob, IronSource, AppLovin)
 * and paywall presentation logic via setter methods.
 */
class AdsManager(
    private var configManager: ConfigManager,
    private var admobProvider: AdsProvider,
    private var ironSourceProvider: AdsProvider,
    private var appLovinProvider: AdsProvider,
    private var paywallAds: PaywallProvider,
    private var analyticsService: AnalyticsService,
    private var getActivity: () -> Activity?
) {
    private var isLoading = false
    /**
     * This count is shared across providers. Only a successful load or resetLoadingState sets it
     * back to 0. Running out of retries leaves it at the maximum.
     */
    private var numberOfRetriedAttempts = 0
    /**
     * One flag shared by all three providers. Once retries run out, every later load is skipped,
     * for any provider, until resetLoadingState clears it.
     */
    private var shouldStopLoadingAds = false
    private var isPaywallShowing = false  // ✅ Flag to prevent multiple paywall calls

    init {
        // Set up paywall callbacks
        setupPaywallCallbacks(paywallAds)
    }

    /**
     * Sets up paywall provider callbacks: failures are reported to analytics,
     * closing the paywall resets the showing flag.
     */
    private fun setupPaywallCallbacks(paywallProvider: PaywallProvider) {
        // Only the error is reported; placementId is not included in the event.
        paywallProvider.setOnFailureCallback { placementId, error ->
            analyticsService.logEvent("rvn_failed_to_fetch_presentation", mapOf(
                "error" to error
            ))
        }

        paywallProvider.setOnPaywallClosedCallback {
            // Reset flag when paywall is closed
            onPaywallClosed()
        }
    }

    fun setAdmobProvider(provider: AdsProvider) {
        admobProvider = provider
    }

    fun setIronSourceProvider(provider: AdsProvider) {
        ironSourceProvider = provider
    }

    fun setAppLovinProvider(provider: AdsProvider) {
        appLovinProvider = provider
    }

    fun setPaywallProviderProvider(paywallProvider: PaywallProvider) {
        paywallAds = paywallProvider
        // The callbacks must be registered on the new provider. Without them its close event would
        // never clear isPaywallShowing.
        setupPaywallCallbacks(paywallProvider)
    }

    /**
     * Updates the Activity getter function used by AdsManager
     */
    fun updateActivityGetter(getActivity: () -> Activity?) {
        this.getActivity = getActivity
        SdkLogger.d("MISANO", "AdsManager: Activity getter updated")
    }

    /**
     * Sets the current Activity for paywall display
     */
    fun setPaywallActivity(activity: Activity) {
        SdkLogger.d("MISANO", "AdsManager: Setting paywall activity: ${activity.javaClass.simpleName}")
        paywallAds.setActivity(activity)
    }

    /**
     * ✅ Reset the ad loading state so ads can load again
     * The provider is only used for logging
     */
    fun resetLoadingState(provider: SpiderWeb.Provider) {
        SdkLogger.d("MISANO", "AdsManager: Resetting loading state for ${provider.name}")
        // All state is shared, so this re-enables loading for every provider, not only the one
        // passed in.
        isLoading = false
        shouldStopLoadingAds = false
        numberOfRetriedAttempts = 0
    }


    /**
     * Loads an interstitial ad for the given [provider].
     * Skips loading if no ad unit ID is configured.
     *
     * @return The ad unit ID used for loading, or empty string if skipped
     */
    fun loadInterstitialAd(provider: SpiderWeb.Provider): String {
        SdkLogger.d("MISANO", "AdsManager: loadInterstitialAd called for provider: ${provider.name}")

        val adUnitId = when (provider) {
            // A unit is picked at random on each call. A null config or an empty list yields an
            // empty string.
            SpiderWeb.Provider.ADMOB -> configManager.getAdUnit()?.admob_interstitital?.randomOrNull().orEmpty()
            SpiderWeb.Provider.IRON_SOURCE -> configManager.getAdUnit()?.ironsource_interstitital?.randomOrNull().orEmpty()
            SpiderWeb.Provider.APPLOVIN -> configManager.getAdUnit()?.applovin_interstitital?.randomOrNull().orEmpty()
            }

        // Skip loading if no ad unit ID is configured
        if (adUnitId.isEmpty()) {
            SdkLogger.w("MISANO", "AdsManager: Skipping ad load for ${provider.name}: no ad unit ID configured")
            // Loading state is left untouched when nothing is configured.
            return adUnitId
        }

        // Ad unit IDs are cut to 30 characters in logs.
        SdkLogger.i("MISANO", "AdsManager: Loading interstitial ad for ${provider.name} with ad unit: ${adUnitId.take(30)}...")

        loadAd(adUnitId, provider)
        // The ID is returned even when loadAd skipped the request because of isLoading or
        // shouldStopLoadingAds, so a non-empty result does not mean a request was made.
        return adUnitId
    }

    /**
     * Loads an ad for the given provider and ad unit.
     */
    private fun loadAd(adUnit: String, provider: SpiderWeb.Provider) {
        SdkLogger.d("MISANO", "AdsManager: loadAd called - Provider: ${provider.name}, AdUnit: ${adUnit.take(30)}..., isLoading: $isLoading, shouldStopLoadingAds: $shouldStopLoadingAds")

        if (isLoading || shouldStopLoadingAds) {
            SdkLogger.d("MISANO", "AdsManager: Already loading or should stop, skipping")
            return
        }

        // Also a single flag across providers. While one provider is loading, load requests for
        // any other provider are dropped.
        isLoading = true
        val requestLogic = configManager.getRequestLogic()
        val delay = requestLogic?.delay_in_seconds
        val retries = requestLogic?.retry_attempts

        SdkLogger.d("MISANO", "AdsManager: Request logic - delay: $delay, retryAttempts: $retries")

        loadWithRetries(
            adUnit,
            provider,
            delay ?: 0,
            retries ?: 0,
            onError = {
                SdkLogger.e("MISANO", "AdsManager: Failed to load ad after retries - Provider: ${provider.name}, AdUnit: ${adUnit.take(30)}...")
                // After all retries failed
            },
            onSuccess = {
                SdkLogger.i("MISANO", "AdsManager: Ad loaded successfully - Provider: ${provider.name}, AdUnit: ${adUnit.take(30)}...")
                // Ad loaded successfully
            }
        )
    }

    /**
     * Loads an ad with retry logic.
     */
    private fun loadWithRetries(
        adUnitId: String,
        provider: SpiderWeb.Provider,
        delay: Int,
        retryAttempts: Int,
        onError: () -> Unit,
        onSuccess: () -> Unit
    ) {
        // The provider is resolved again on every attempt, so a provider swapped in through a
        // setter during retries receives the remaining attempts.
        val adsProvider = when (provider) {
            SpiderWeb.Provider.ADMOB -> admobProvider
            SpiderWeb.Provider.IRON_SOURCE -> ironSourceProvider
            SpiderWeb.Provider.APPLOVIN -> appLovinProvider
        }

        SdkLogger.d("MISANO", "AdsManager: loadWithRetries - Provider: ${provider.name}, AdUnitId: ${adUnitId.take(30)}..., RetryAttempt: $numberOfRetriedAttempts/$retryAttempts")

        adsProvider.loadAd(adUnitId, object : InterstitialLoadCallback {
            override fun onAdFailedToLoad() {
                SdkLogger.w("MISANO", "AdsManager: Ad failed to load - Provider: ${provider.name}, AdUnitId: ${adUnitId.take(30)}..., Attempt: ${numberOfRetriedAttempts + 1}/$retryAttempts")

                analyticsService.logEvent("rvn_ad_request_fail", mapOf(
                    "ad_unit_id" to adUnitId,
                    "ad_format" to "interstitial"
                ))

                // The first request is not counted. With retry_attempts = 2 there are up to three
                // requests: the first, then retries 1 and 2. Each retry is issued after the
                // configured delay, and isLoading stays true throughout.
                if (numberOfRetriedAttempts < retryAttempts) {
                    numberOfRetriedAttempts++
                    SdkLogger.d("MISANO", "AdsManager: Retrying ad load - Attempt: $numberOfRetriedAttempts/$retryAttempts")
                    Handler(Looper.getMainLooper()).postDelayed({
                        loadWithRetries(adUnitId, provider, delay, retryAttempts, onError, onSuccess)
                    }, delay * 1000L)
                } else {
                    SdkLogger.e("MISANO", "AdsManager: Max retries reached, stopping ad loading for ${provider.name}")
                    // isLoading is cleared here, but shouldStopLoadingAds keeps later loads
                    // blocked.
                    shouldStopLoadingAds = true
                    isLoading = false
                    onError()
                }
            }

            override fun onAdLoaded() {
                SdkLogger.i("MISANO", "AdsManager: Ad loaded successfully - Provider: ${provider.name}, AdUnitId: ${adUnitId.take(30)}...")
                // shouldStopLoadingAds is not touched here. It is already false, since loadAd only
                // starts when it is.
                numberOfRetriedAttempts = 0
                isLoading = false
                onSuccess()
            }
        })
    }

    /**
     * Shows an interstitial ad through the given provider.
     */
    fun showInterstitialAd(provider: SpiderWeb.Provider, callback: InterstitialAdCallback) {
        SdkLogger.i("MISANO", "AdsManager: showInterstitialAd called - Provider: ${provider.name}")

        val adsProvider = when (provider) {
            SpiderWeb.Provider.ADMOB -> admobProvider
            SpiderWeb.Provider.IRON_SOURCE -> ironSourceProvider
            SpiderWeb.Provider.APPLOVIN -> appLovinProvider
        }

        // Use the current Activity from the getter
        val currentActivity = getActivity()
        // The caller's callback is not invoked on this path or when showAd throws below.
        if (currentActivity == null) {
            SdkLogger.w("MISANO", "AdsManager: Cannot show ad for ${provider.name}, no active Activity")
            analyticsService.logEvent("rvn_ad_show_error", mapOf(
                "provider" to provider.name,
                "error" to "No active activity"
            ))
            return
        }

        try {
            adsProvider.showAd(currentActivity, callback)
            SdkLogger.d("MISANO", "AdsManager: showAd called successfully for provider: ${provider.name}")
        } catch (e: Exception) {
            SdkLogger.e("MISANO", "AdsManager: Exception showing ad for ${provider.name}: ${e.message}", e)
            analyticsService.logEvent("rvn_ad_show_error", mapOf(
                "provider" to provider.name,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Shows a paywall by its ID with optional context parameters.
     * Exceptions are logged and reported via AnalyticsService.
     */
    fun showPaywall(paywallId: String, context: Map<String, Any> = emptyMap()) {
        SdkLogger.i("MISANO", "AdsManager: showPaywall called - PaywallId: $paywallId, isPaywallShowing: $isPaywallShowing")

        // ✅ Prevent multiple simultaneous paywall calls
        if (isPaywallShowing) {
            SdkLogger.w("MISANO", "AdsManager: Paywall already showing, ignoring duplicate request for: $paywallId")
            return
        }

        // The flag is set before the Activity lookup so a re-entrant call during showPaywall is
        // rejected. Every early exit below clears it. After a successful show, only the provider's
        // close callback clears it. If that callback never fires, every later paywall request is
        // ignored.
        isPaywallShowing = true

        // Use the current Activity from the getter
        val currentActivity = getActivity()
        if (currentActivity == null) {
            isPaywallShowing = false  // Reset flag on error
            SdkLogger.w("MISANO", "AdsManager: Cannot show paywall $paywallId, no active Activity")
            analyticsService.logEvent("rvn_paywall_show_error", mapOf(
                "paywall_id" to paywallId,
                "error" to "No active activity"
            ))
            return
        }
        
        try {
            // Set the activity before showing the paywall
            paywallAds.setActivity(currentActivity)
            paywallAds.showPaywall(paywallId, context)
            SdkLogger.d("MISANO", "AdsManager: Paywall show request sent for: $paywallId")
        } catch (e: Exception) {
            // Reset flag on exception
            isPaywallShowing = false
            SdkLogger.e("MISANO", "AdsManager: Exception showing paywall $paywallId: ${e.message}", e)
            analyticsService.logEvent("rvn_paywall_show_error", mapOf(
                "paywall_id" to paywallId,
                "error" to (e.message ?: "Unknown error")
            ))
        }
    }

    /**
     * Called when paywall is closed to reset the flag
     */
    fun onPaywallClosed() {
        SdkLogger.d("MISANO", "AdsManager: Paywall closed, resetting isPaywallShowing flag")
        isPaywallShowing = false
    }

}
