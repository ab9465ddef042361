/*
 * Loads presentations for display and keeps the session's current presentation and a presentation
 * cache in one shared singleton. A presentation comes from the network (by placement, by
 * presentation id, or as a preview) or from a JSON template in the app's assets. getPresentation
 * routes the request and fills missing placement, audience and A/B test ids from the current
 * presentation. It then checks the plans against local products, sets the locale, replaces the
 * matching cache entry and emits PresentationLoaded. presentationDisplayed starts a session only
 * when none is active, presentationClosed ends it only for the matching id, and sessionClosed
 * empties the cache and resets the shared event state.
 */
package io.fenteno.managers

import android.content.res.AssetManager
import android.content.res.Configuration
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationMetadata
import io.fenteno.ext.PLYPresentationType
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.PLYNetworkManager
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.ParentComponent
import io.fenteno.views.presentation.models.Scroll
import kotlinx.coroutines.delay
import java.io.IOException
import java.util.Date
import java.util.Locale

internal object PLYPresentationManager {

    /**
     * Set by sessionStarted and cleared by sessionClosed. While it is non-null,
     * presentationDisplayed ignores further calls, and getPresentation borrows its ids to fill
     * null fields.
     */
    internal var currentPresentation: PLYPresentation? = null
    /**
     * Reset to null at the start of each getPresentation and written only by the callback given to
     * PLYManager.network, so it stays null for template loads.
     */
    internal var networkRequestDuration: Long? = null
    internal var propertiesLoaded: PLYPresentationViewProperties? = null
    /**
     * getPresentation keeps one entry per vendorId/placementId pair, getTestPresentation appends
     * without removing, and sessionClosed empties the list.
     */
    private val cachedPresentationList = mutableListOf<PLYInternalPresentation>()
    internal var currentThemeMode = PLYThemeMode.SYSTEM

    /**
     * Returns a copy, so callers are unaffected by later adds or by the clear-and-refill in
     * removeCachedPresentation.
     */
    internal fun cachedPresentations(): List<PLYInternalPresentation> = cachedPresentationList.toList()

    /**
     * Depth-first walk that appends each Label's plan in tree order. The first matching branch
     * wins, so a Scroll descends only into its child; null and other components add nothing.
     */
    private suspend fun findPlan(root: Component?, list: MutableList<PLYPlan>) {
        when (root) {
            is Label -> {
                root.plan()?.let {
                    list.add(it)
                }
            }
            is Scroll -> {
                findPlan(root.child, list)
            }
            is ParentComponent -> {
                root.components().forEach {
                    findPlan(it, list)
                }
            }
            else -> {}
        }
    }

    /**
     * Maps the response to one result: 521 goes to the cache, a success with a presentation
     * returns it, a success without one throws ProductNotFound, and any other code throws Network
     * with that code. The second value is the timing map from stopRecording.
     */
    private suspend fun getPresentationFromNetwork(displayMode: PLYPresentationDisplayMode, pvp: PLYPresentationViewProperties, async: Boolean, retryIfTooManyCalls: Boolean = true): Pair<PLYInternalPresentation, Map<String, Long>?>{
        // Recording brackets only the request, so the timing map covers this call alone.
        PLYNetworkManager.startRecording()
        val response = PLYManager.network({
            networkRequestDuration = it
        }) {
            presentationRequest(displayMode, pvp, async)
        }
        val resourceTiming = PLYNetworkManager.stopRecording()
        PLYLogger.internalLog("Network Request Duration: $networkRequestDuration")
        // Status 521: use the cached presentation, or retry once after a delay when none is cached
        val presentation = if (response.code() == 521) {
            PLYLogger.internalLog("Presentation retrieved from cache")
            // Takes the cached entry for the requested placement, or for the requested
            // presentation id when no placement applies.
            val requestedPlacementId = pvp.placementId.takeIf { displayMode != PLYPresentationDisplayMode.PREVIEW }
            val cachedPresentation = cachedPresentationList.firstOrNull {
                if (requestedPlacementId != null) it.placementVendorId == requestedPlacementId
                else it.vendorId == pvp.presentationId
            }

            if (cachedPresentation == null) {
                // The retry passes false, so a second 521 with no cached entry throws Network(521)
                // with the localized message; at most two requests are made, and the retry
                // re-records timing and overwrites networkRequestDuration.
                if (retryIfTooManyCalls) {
                    delay(1000)
                    return getPresentationFromNetwork(displayMode, pvp, async, retryIfTooManyCalls = false)
                } else {
                    PLYLogger.w("No presentation found in cache with ${pvp.presentationId}")
                    val message = PLYManager.safeContext?.plyString(R.string.ply_in_app_network_error)
                    throw PLYError.Network(521, message)
                }
            } else {
                cachedPresentation
            }
        } else if (response.isSuccessful) {
            response.body()?.presentation ?: run {
                PLYLogger.w("No presentation found with ${pvp.presentationId}")
                throw PLYError.ProductNotFound
            }
        } else {
            PLYLogger.w("No presentation found with ${pvp.presentationId}")
            throw PLYError.Network(response.code())
        }

        PLYLogger.d("Presentation ${presentation.vendorId} fetched with")
        PLYLogger.d("\tPlacement: ${presentation.placementVendorId}")
        PLYLogger.d("\tAudience: ${presentation.audienceVendorId}")
        PLYLogger.d("\tABTest: ${presentation.abTestVendorId}")
        PLYLogger.d("\tABTestVariant: ${presentation.abTestVariantVendorId}")
        PLYLogger.d("\tLanguage: ${presentation.language}")

        return Pair(presentation, resourceTiming)
    }

    /**
     * A null pvp throws ProductNotFound with its message replaced; every other failure comes from
     * the loader chosen below.
     */
    internal suspend fun getPresentation(pvp: PLYPresentationViewProperties?, displayMode: PLYPresentationDisplayMode, template: String? = null, async: Boolean = false): PLYInternalPresentation {
        networkRequestDuration = null

        if (pvp == null) {
            PLYLogger.w("No presentation provided")
            val error = PLYError.ProductNotFound
            error.message = "No presentation or placement provided"
            throw error
        }

        // A non-null template skips the network entirely, so the event's timing map is null.
        val result = if(template == null){
            getPresentationFromNetwork(displayMode, pvp, async)
        }else{
            getTestPresentation(PLYManager.context.assets, template)
        }

        var presentation = result.first

        // Each null id is taken from the current presentation. Public vendor-facing fields map
        // onto the vendor fields here, as toPublicPresentation shows; for example, a null
        // abTestVariantVendorId takes currentPresentation.abTestVariantId.
        presentation = presentation.copy(
            abTestId = presentation.abTestId ?: currentPresentation?.internalAbTestId,
            abTestVariantId = presentation.abTestVariantId ?: currentPresentation?.internalAbTestVariantId,
            abTestVariantVendorId = presentation.abTestVariantVendorId ?: currentPresentation?.abTestVariantId,
            abTestVendorId = presentation.abTestVendorId ?: currentPresentation?.abTestId,
            placementId = presentation.placementId ?: currentPresentation?.internalPlacementId,
            placementVendorId = presentation.placementVendorId ?: currentPresentation?.placementId,
            audienceId = presentation.audienceId ?: currentPresentation?.internalAudienceId,
            audienceVendorId = presentation.audienceVendorId ?: currentPresentation?.audienceId
        )

        presentation?.plans?.let { plans->
            if (!isAllPlansFound(plans)) {
                PLYLogger.w("Not all plans and/or offers are Found locally. Invalidating configuration cache.")
                PLYManager.apiService.getConfiguration(invalidateCache = true)
            }
        }

        // A null language falls back to "en".
        PLYManager.locale = Locale(presentation.language ?: "en")

        // Removing before adding leaves exactly one entry for this vendorId and placementId,
        // placed last; note that this compares the internal placementId, while the 521 lookup
        // compares placementVendorId.
        removeCachedPresentation(presentation.vendorId, presentation.placementId)
        cachedPresentationList.add(presentation)

        // The event carries the public form built by toPublicPresentation.
        PLYEventManager.newEvent(
            PLYEvent.PresentationLoaded(networkRequestDuration, result.second, toPublicPresentation(presentation))
        )

        return presentation
    }

    internal suspend fun getTestPresentation(assets: AssetManager, file: String): Pair<PLYInternalPresentation, HashMap<String, Long>?> {
        Fenteno.allProducts()
        val presentation = openPresentationFromAssets(assets, file)
        if(presentation == null){
            PLYLogger.w("No presentation found for $file")
            throw PLYError.ProductNotFound
        }
        PLYManager.locale = Locale(presentation.language ?: "en")
        cachedPresentationList.add(presentation)
        return Pair(presentation, null)
    }

    /**
     * Returns a read-only copy of the plans in the order findPlan meets them.
     */
    internal suspend fun fetchAllPlans(presentation: PLYInternalPresentation): List<PLYPlan> {
        val list = mutableListOf<PLYPlan>()
        findPlan(presentation.rootComponent(), list)
        return list.toList()
    }

    /**
     * A presentation plan matches when a local plan has the same vendor id and store product id
     * and, if offerId is set, a promo offer with that store offer id. The first unmatched plan
     * returns false; an empty list returns true.
     */
    suspend fun isAllPlansFound(presentationPlans: List<PLYPresentationPlan>): Boolean {
        val localPlans = Fenteno.allProducts().flatMap { it.plans }

        for (presentationPlan in presentationPlans) {
            localPlans.firstOrNull { localPlan ->
                localPlan.vendorId == presentationPlan.planVendorId &&
                        localPlan.store_product_id == presentationPlan.storeProductId &&
                        (presentationPlan.offerId == null || localPlan.promoOffers.any {
                            it.storeOfferId == presentationPlan.offerId
                        })
            } ?: return false
        }

        return true
    }

    internal fun isDarkModeEnabled(): Boolean {
        // Returns false before touching the context when the manager is not initialized.
        if(!PLYManager.isInitialized) return false
        return when(currentThemeMode) {
            // SYSTEM reads the night-mode bits of the current configuration, so the answer follows
            // the device setting at call time.
            PLYThemeMode.SYSTEM -> (PLYManager.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            PLYThemeMode.DARK -> true
            PLYThemeMode.LIGHT -> false
        }
    }

    @Throws(IOException::class)
    internal fun openPresentationFromAssets(assets: AssetManager, file: String): PLYInternalPresentation? {
        // Only the read and decode sit inside the try; a failure to open the file propagates as
        // IOException. A decode error is logged and gives null, as does a response without a
        // presentation.
        return assets.open("templates/$file").use {
            try {
                val content = it.readBytes().toString(Charsets.UTF_8)
                PLYJsonProvider.json.decodeFromString(PLYPresentationResponse.serializer(), content).presentation
            } catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Open presentation from assets failed", e, LogLevel.ERROR)
                null
            }
        }
    }

    internal fun presentationClosed(presentation: PLYPresentation) {
        // Closing a presentation other than the current one is ignored, so no event fires and the
        // session stays open.
        if (currentPresentation?.id != presentation.id) return
        PLYEventManager.newEvent(PLYEvent.PresentationClosed())
        sessionClosed()
    }

    internal fun presentationDisplayed(presentation: PLYPresentation) {
        // Only the first display in a session counts; the session is started before the viewed
        // event so the event sees the new presentation and freshly cleared plans and carousels.
        if(currentPresentation != null) return
        sessionStarted(presentation)
        PLYEvent.fromDeeplink = false
        PLYSessionManager.displayedStartedAt = Date()
        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(null))
    }

    internal suspend fun presentationRequest(
        displayMode: PLYPresentationDisplayMode,
        pvp: PLYPresentationViewProperties,
        async: Boolean = false
    ) = when (displayMode) {
        // Preview fetches by presentation id alone, with no attributes.
        PLYPresentationDisplayMode.PREVIEW -> PLYManager.apiService.getPresentationPreview(
            presentationId = pvp.presentationId
        )

        else -> {
            val userAttributes = PLYUserAttributeManager.all()
            val builtInAttributes =
                PLYSessionManager.sessionStorageToMap()
            val placementId = pvp.placementId

            // A placement id takes priority over presentationId, productId and planId; for
            // placements, async is sent as isTypedPaywallSupported.
            if (placementId != null) {
                PLYLogger.d("Fetching presentation for placement $placementId")
                PLYLogger.d("UserAttributes: $userAttributes")
                PLYLogger.d("BuiltInAttributes: $builtInAttributes")
                PLYManager.paywallRepository.getPresentationForPlacement(
                    placementId = placementId,
                    attributes = userAttributes,
                    builtInAttributes = builtInAttributes,
                    isTypedPaywallSupported = async
                )
            } else {
                PLYManager.apiService.getPresentation(
                    pvp.presentationId,
                    pvp.productId,
                    pvp.planId,
                    async
                )
            }
        }
    }

    /**
     * An entry is removed only when both ids are equal, and two nulls count as equal. The filtered
     * copy is written back by clearing and refilling the same list.
     */
    internal fun removeCachedPresentation(vendorId: String?, placementId: String?) {
        cachedPresentations().toMutableList().apply {
            removeAll { it.vendorId == vendorId && it.placementId == placementId }
        }.also {
            cachedPresentationList.clear()
            cachedPresentationList.addAll(it)
        }
    }

    /**
     * Resets the current presentation, the cache and all shared event and session fields, so the
     * next presentationDisplayed starts fresh.
     */
    internal fun sessionClosed() {
        currentPresentation = null
        cachedPresentationList.clear()
        PLYEvent.presentation = null
        PLYEvent.fromDeeplink = false
        PLYEvent.selectedPlan = null
        PLYEvent.contentId = null
        PLYSessionManager.displayedStartedAt = null
        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()
    }

    internal fun sessionStarted(presentation: PLYPresentation) {
        // The same presentation is stored in three holders, and the content id is captured at
        // session start.
        currentPresentation = presentation
        PLYSessionManager.presentation = presentation
        PLYEvent.presentation = presentation
        PLYEvent.contentId = PLYStoreManager.getContentId()
    }

    internal fun configureNewPresentation(pvp: PLYPresentationViewProperties,
       callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?){
        // The callback rides on the properties object, which becomes propertiesLoaded.
        pvp.resultHandler = callback
        propertiesLoaded = pvp
    }

    internal fun toPublicPresentation(internalPresentation: PLYInternalPresentation): PLYPresentation {
        return PLYPresentation(
            id = internalPresentation.vendorId,
            language = internalPresentation.language,
            placementId = internalPresentation.placementVendorId,
            audienceId = internalPresentation.audienceVendorId,
            abTestId = internalPresentation.abTestVendorId,
            abTestVariantId = internalPresentation.abTestVariantVendorId,
            type = when {
                internalPresentation.isClient == true -> PLYPresentationType.CLIENT
                internalPresentation.hasPaywall == false -> PLYPresentationType.DEACTIVATED
                internalPresentation.isFallback == true -> PLYPresentationType.FALLBACK
                else -> PLYPresentationType.NORMAL
            },
            plans = internalPresentation.plans ?: listOf<PLYPresentationPlan>(),
            metadata = internalPresentation.metadata?.let { PLYPresentationMetadata(it) },
            backgroundColor = internalPresentation.backgroundColor(),
            internalId = internalPresentation.id,
            internalPlacementId = internalPresentation.placementId,
            internalAudienceId = internalPresentation.audienceId,
            internalAbTestId = internalPresentation.abTestId,
            internalAbTestVariantId = internalPresentation.abTestVariantId
        )
    }

}
