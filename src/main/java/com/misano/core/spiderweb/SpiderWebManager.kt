/*
 * Decides whether a paywall or interstitial ad should be presented in response to analytics events
 * and screen views, using flows parsed from JSON. updateSpiderWebs parses the sources and rebuilds
 * per-flow view state. processEvent, processScreenView and screenViewed collect the flows whose
 * triggers match, then selectPresentation tries them by priority: shouldTriggerOffer checks the
 * view counter, the global timer and the offer limits, and commitOfferSelection records the show.
 * Per-flow counters live in flowViewState, while per-day counts live in trackedState and are
 * shared by every flow with the same key. The host reports back through reportOfferShown,
 * reportInterstitialDismissed and onNewSession, which drive the interstitial gate and reset
 * session counts.
 */
package com.misano.core.spiderweb

import com.misano.core.screen.ScreenMapper

/**
 * When logger is null, every diagnostic message in this class is skipped.
 */
class SpiderWebManager(private val logger: ((String) -> Unit)? = null) {
    // MARK: - State types

    private sealed class OfferViewCount {
        /**
         * Counts shows in the current session against a cap; updateOfferLimit increments it and
         * onNewSession resets it to 0.
         */
        data class PerSession(
            val limit: Int,
            val numberOfOffersShown: Int,
        ) {
            /**
             * Inclusive check: with limit 2, the offer is at its limit once 2 shows are counted,
             * and a limit of 0 is at its limit before any show.
             */
            val hasReachedLimit: Boolean
                get() = numberOfOffersShown >= limit
        }

        /**
         * Offer variant that has only a per-session cap.
         */
        data class Session(
            val perSession: PerSession,
        ) : OfferViewCount()

        /**
         * Not an OfferViewCount itself; it groups the name used in the tracked key with the
         * session and per-day counters of one WithDays offer.
         */
        data class OfferLimitWithDays(
            val name: String,
            val perSession: PerSession,
            val perDays: PerDay,
        )

        /**
         * The per-day count is seeded from trackedState when the flow state is built and
         * incremented locally on each commit.
         */
        data class PerDay(
            val days: Int,
            val limit: Int,
            val numberOfOffersShown: Int,
        ) {
            val hasReachedLimit: Boolean
                get() = numberOfOffersShown >= limit
        }

        /**
         * Offer variant capped both per session and per rolling window of days.
         */
        data class WithDays(
            val perDaysWithSession: OfferLimitWithDays,
        ) : OfferViewCount()

        /**
         * For WithDays, the offer counts as at its limit if either counter has reached its cap.
         */
        val hasReachedLimit: Boolean
            get() = when (this) {
                is Session -> perSession.hasReachedLimit
                is WithDays -> perDaysWithSession.perSession.hasReachedLimit || perDaysWithSession.perDays.hasReachedLimit
            }
    }

    /**
     * Per-flow cycle state: numberOfViews counts evaluations that were kept, nextTrigger is the
     * evaluation number that may show an offer, and indexOfLastShownOffer is where the next offer
     * scan starts.
     */
    private data class FlowViewState(
        val nextTrigger: Int,
        val numberOfViews: Int,
        val offerCount: List<OfferViewCount>,
        val indexOfLastShownOffer: Int,
    ) {
        /**
         * Exact equality: with firstShow 2 and nextShow 3, offers may show on evaluations 2, 5 and
         * 8; if nextShow is null, nextTrigger never moves and the flow shows at most once while
         * its state lives.
         */
        val shouldShowOffer: Boolean
            get() = numberOfViews == nextTrigger
    }

    // MARK: - Private state

    private var flows: List<SpiderWebFlow> = emptyList()
    private var trackedOfferIds: Set<String> = emptySet()
    private var flowViewState: MutableMap<String, FlowViewState> = mutableMapOf() // flowId → FlowViewState
    /**
     * Entries are dropped after expiry only in updateSpiderWebs and restoreTrackedOffers;
     * saveTracked replaces a single entry in place.
     */
    private var trackedState: MutableMap<String, TrackedOfferState> = mutableMapOf() // "name|days|limit" → TrackedOfferState

    /**
     * Set by reportOfferShown for an interstitial; it stays true afterwards, so the action gate
     * applies to every later interstitial.
     */
    private var didShowInterstitialAd = false
    /**
     * Counts screen changes and interstitial dismissals since the last interstitial was shown, and
     * is reset to 0 when one is shown.
     */
    private var numberOfActionsAfterAdView = 0
    /**
     * Source of the screen_name_from value; a screen view with the same name as this one is
     * ignored.
     */
    private var previousScreenName: String? = null

    /** Mapping used by [ScreenMapper] to resolve raw screen names. */
    var screenMapping: Map<String, String> = emptyMap()

    /** Timestamp (ms) of last shown offer — enforces flow.timer cooldown. */
    private var lastShownOfferTimestampMs: Long? = null

    /** Offer index selected for each flow, keyed by flowId, awaiting reportOfferShown. */
    private var pendingShownOfferByFlowId: MutableMap<String, Int> = mutableMapOf()

    // MARK: - Callbacks

    /** Called when interstitial is blocked by the 3-action gate. */
    var onInterstitialGateBlocked: ((flowId: String, provider: AdProvider) -> Unit)? = null

    /** Called to log an analytics event. */
    var onLogEvent: ((String, Map<String, Any?>) -> Unit)? = null

    /** Called when a screen name should be logged. */
    var onLogScreenName: ((String) -> Unit)? = null

    // MARK: - State update

    /**
     * Parse offer visibility JSON, Spider Web JSONs, and tracked offers JSON.
     */
    fun updateSpiderWebs(
        spiderWebJsons: List<String>,
        trackedOffersJson: String?,
        offerVisibilityJson: String?,
        purchasedProducts: Set<String>,
    ) {
        logger?.invoke("SpiderWebManager: update start sources=${spiderWebJsons.size}")
        // Visibility and tracked ids are parsed first because every flow parse receives them.
        val visibility = OfferVisibilityParser.parse(offerVisibilityJson, purchasedProducts)
        val ids = TrackedOffersParser.parse(trackedOffersJson).toSet()
        trackedOfferIds = ids

        // Each source is parsed with its list position as a string ("0" for the first JSON), and
        // the resulting flows are concatenated in source order.
        flows =
            spiderWebJsons.mapIndexed { i, json ->
                SpiderWebParser.parse(json, ids.toList(), visibility, i.toString(), logger)
            }.flatten()

        // Rebuilds view state from the new flows; flows whose ids disappeared lose their state.
        mergeFlowViewState(flows)

        // Remove expired tracked state
        val valid = trackedState.values.filter { isValidTrackedOffer(it) }
        trackedState.clear()
        for (state in valid) {
            trackedState[trackedKey(state)] = state
        }
        logger?.invoke("SpiderWebManager: update done flows=${flows.size} trackedIds=${ids.size}")
    }

    /**
     * For a surviving flow id, keeps nextTrigger, numberOfViews and the scan index but replaces
     * the counts, so session counts restart at 0 on every update. A flow without offers gets no
     * entry.
     */
    private fun mergeFlowViewState(newFlows: List<SpiderWebFlow>) {
        val merged = mutableMapOf<String, FlowViewState>()

        for (flow in newFlows) {
            val state = flowViewState[flow.id]
            val counts = buildOfferCountForFlow(flow)
            if (counts.isNotEmpty()) {
                merged[flow.id] =
                    state?.copy(offerCount = counts) ?: FlowViewState(
                        nextTrigger = flow.frequency.firstShow,
                        numberOfViews = 0,
                        offerCount = counts,
                        indexOfLastShownOffer = 0,
                    )
            }
        }

        flowViewState = merged
    }

    /**
     * Produces one count per offer in the same order as flow.offers, so index i in the counts
     * always refers to flow.offers[i].
     */
    private fun buildOfferCountForFlow(flow: SpiderWebFlow): List<OfferViewCount> =
        flow.offers.map { offer ->
            when (val l = offer.limit) {
                is SpiderWebFlow.OfferLimit.Session ->
                    OfferViewCount.Session(
                        perSession = OfferViewCount.PerSession(limit = l.perSession, numberOfOffersShown = 0),
                    )

                is SpiderWebFlow.OfferLimit.WithDays -> {
                    // The per-day counter is keyed by display name, window length and cap, so
                    // flows listing the same offer with the same per-day settings share a single
                    // count.
                    val name = offerName(offer)
                    val trackedKey = trackedKey(name, l.perDays.days, l.perDays.maxViews)
                    val tracked = trackedState[trackedKey]
                    OfferViewCount.WithDays(
                        perDaysWithSession =
                            OfferViewCount.OfferLimitWithDays(
                                name = name,
                                perSession = OfferViewCount.PerSession(limit = l.perSession, numberOfOffersShown = 0),
                                perDays =
                                    OfferViewCount.PerDay(
                                        days = l.perDays.days,
                                        limit = l.perDays.maxViews,
                                        numberOfOffersShown = tracked?.numberOfOffersShown ?: 0,
                                    ),
                            ),
                    )
                }
            }
        }

    /**
     * The display name becomes the first segment of the tracked key.
     */
    private fun offerName(offer: SpiderWebFlow.Offer): String = offer.type.displayName()

    private fun trackedKey(
        state: TrackedOfferState,
    ) = trackedKey(state.name, state.days, state.limit)

    /**
     * An offer named "promo" with days 7 and maxViews 3 gets the key "promo|7|3".
     */
    private fun trackedKey(
        name: String,
        days: Int,
        limit: Int,
    ) = "$name|$days|$limit"

    /**
     * Valid while now is before timestamp + days × MS_PER_DAY; with days 2 that is 172,800,000 ms
     * after the first show, and with days 0 the entry is already expired.
     */
    private fun isValidTrackedOffer(state: TrackedOfferState): Boolean {
        val nowMs = currentTimeMs()
        val expiryMs = state.timestampMs + state.days * MS_PER_DAY
        return nowMs < expiryMs
    }

    /**
     * A Session offer is at its limit when its session cap is reached; a WithDays offer is at its
     * limit when its session cap is reached or its shared per-day count has reached the per-day
     * limit.
     */
    private fun isOfferAtLimit(oc: OfferViewCount): Boolean =
        when (oc) {
            is OfferViewCount.Session -> oc.hasReachedLimit
            is OfferViewCount.WithDays -> {
                // Elvis binds tighter than <, so this compares the stored count, or 0 when there
                // is none or it has expired, with the per-day limit. The count comes from
                // trackedState rather than perDays.numberOfOffersShown, so it includes shows from
                // every flow that shares the same key.
                if (!oc.perDaysWithSession.perSession.hasReachedLimit &&
                    trackedState[
                        trackedKey(
                            oc.perDaysWithSession.name,
                            oc.perDaysWithSession.perDays.days,
                            oc.perDaysWithSession.perDays.limit
                        )
                    ]?.takeIf { isValidTrackedOffer(it) }?.numberOfOffersShown ?: 0
                    < oc.perDaysWithSession.perDays.limit
                ) {
                    false
                } else {
                    true
                }
            }
        }

    // MARK: - Event processing

    fun processEvent(
        eventName: String,
        eventProperties: Map<String, Any?>,
        userProperties: Map<String, Any?>,
    ): FullscreenPresentation? {
        logger?.invoke("SpiderWebManager: processEvent name=$eventName")
        // Collects every matching (flow, trigger) pair, so a flow with two matching triggers
        // appears twice and can have its view counter advanced twice by one event.
        val eligible =
            flows.flatMap { flow ->
                flow.triggers.mapNotNull { trig ->
                    if (EventPropertyEvaluator.evaluateEvent(
                            eventName,
                            eventProperties,
                            trig,
                            userProperties,
                        )
                    ) {
                        flow to trig
                    } else {
                        null
                    }
                }
            }
        // The raw event properties are passed on, so the presentation's trigger info reflects this
        // event.
        val result = selectPresentation(eligible, eventProperties, userProperties)
        if (result == null) logger?.invoke("SpiderWebManager: no presentation for event=$eventName")
        return result
    }

    fun processScreenView(
        screenName: String,
        eventProperties: Map<String, Any?>,
        userProperties: Map<String, Any?>,
    ): FullscreenPresentation? {
        // A repeated screen name neither counts as an action nor advances any flow counter.
        if (screenName == previousScreenName) return null

        val fromScreen = previousScreenName
        previousScreenName = screenName

        logger?.invoke("SpiderWebManager: processScreenView to=$screenName from=${fromScreen ?: "null"}")

        // A screen change counts toward the interstitial gate only after an interstitial has been
        // shown.
        if (didShowInterstitialAd) numberOfActionsAfterAdView++

        // Inject screen names into properties
        val enrichedProps = eventProperties.toMutableMap()
        // Overwrites any caller-supplied screen_name_to with the screen name actually being
        // processed.
        enrichedProps[SCREEN_NAME_TO] = screenName
        fromScreen?.let { enrichedProps[SCREEN_NAME_FROM] = it }

        val eligible =
            flows.flatMap { flow ->
                flow.triggers.mapNotNull { trig ->
                    if (trig.eventName != SCREEN_VIEW_EVENT) return@mapNotNull null
                    // Skip triggers that need both screen names when there is no previous screen
                    if (trig.properties.containsKey(SCREEN_NAME_FROM) &&
                        trig.properties.containsKey(SCREEN_NAME_TO) &&
                        fromScreen == null
                    ) {
                        return@mapNotNull null
                    }
                    if (EventPropertyEvaluator.evaluateEvent(
                            SCREEN_VIEW_EVENT,
                            enrichedProps,
                            trig,
                            userProperties,
                        )
                    ) {
                        flow to trig
                    } else {
                        null
                    }
                }
            }
        // The enriched properties are passed on, so the trigger info of the presentation carries
        // both screen names.
        val result = selectPresentation(eligible, enrichedProps, userProperties)
        if (result == null) logger?.invoke("SpiderWebManager: no presentation for screen=$screenName")
        return result
    }

    fun screenViewed(
        screenName: String,
        userProperties: Map<String, Any?>,
    ): FullscreenPresentation? {
        // When the mapper returns null, the view is logged under its raw name and null is
        // returned, without touching previousScreenName or any flow state.
        val resolvedScreenName =
            ScreenMapper.resolve(screenName, screenMapping)
                ?: run {
                    // The mapping error is only reported when a mapping is configured; with an
                    // empty mapping, an unresolved name is logged as a normal view.
                    if (screenMapping.isNotEmpty()) {
                        logger?.invoke("SpiderWebManager: Screen '$screenName' not found in mapping")
                        onLogEvent?.invoke(
                            "rvn_screen_name_trigger_error",
                            mapOf(
                                "screen_name" to screenName,
                                "available_mappings" to screenMapping.keys.joinToString(","),
                            ),
                        )
                    }
                    onLogEvent?.invoke("rvn_screen_view", mutableMapOf<String, Any?>("screen_name" to screenName))
                    onLogScreenName?.invoke(screenName)
                    return null
                }

        // Read before processScreenView, which overwrites previousScreenName with the resolved
        // name.
        val fromScreen = previousScreenName
        // screen_name keeps the raw name, while screen_name_to and screen_name_from hold the
        // resolved and previous names that triggers match on.
        val eventProps = mutableMapOf<String, Any?>("screen_name" to screenName, "screen_name_to" to resolvedScreenName)
        fromScreen?.let { eventProps["screen_name_from"] = it }

        val trigger = processScreenView(resolvedScreenName, eventProps, userProperties)
        // Logged after evaluation so the event can include the chosen presentation's trigger user
        // properties; it is logged even when processScreenView ignored a repeated screen.
        onLogEvent?.invoke("rvn_screen_view", enrichPropertiesWithTriggerInfo("rvn_screen_view", eventProps, trigger?.triggerInfo))
        onLogScreenName?.invoke(resolvedScreenName)
        return trigger
    }

    /**
     * Merges trigger info into event properties.
     */
    private fun enrichPropertiesWithTriggerInfo(
        triggerEventName: String,
        triggerEventProperties: Map<String, Any?>,
        triggerInfo: TriggerInfo?,
    ): Map<String, Any?> {
        // Keeps the original keys and adds prefixed copies; for {"screen_name": "home"} it also
        // adds rvn_sw_trigger_event_property_screen_name = "home" and the trigger event name.
        val enriched = triggerEventProperties.toMutableMap()
        enriched["rvn_sw_trigger_event_name"] = triggerEventName
        for ((key, value) in triggerEventProperties) {
            enriched["rvn_sw_trigger_event_property_$key"] = value
        }
        triggerInfo?.userProperties?.forEach { (key, value) ->
            enriched["rvn_sw_trigger_user_property_$key"] = value
        }
        return enriched
    }

    private fun selectPresentation(
        eligible: List<Pair<SpiderWebFlow, SpiderWebFlow.EventTrigger>>,
        eventProperties: Map<String, Any?>,
        userProperties: Map<String, Any?>,
    ): FullscreenPresentation? {
        // Sort by priority descending (higher priority wins)
        val sorted = eligible.sortedByDescending { it.first.priority }

        // sortedByDescending is stable, so flows with equal priority keep their order from the
        // parsed sources and trigger lists.
        for ((flow, trigger) in sorted) {
            val result = shouldTriggerOffer(flow)
            // A flow with no offer to show is skipped and the next lower-priority candidate is
            // tried.
            if (result.hasReachedLimit || result.offer == null || result.offerIndex == null) continue

            val presentation = buildPresentation(flow, trigger, result.offer, eventProperties, userProperties)

            // Gate interstitials: enforce 3-action delay after last ad
            if (presentation is FullscreenPresentation.InterstitialAd &&
                didShowInterstitialAd &&
                numberOfActionsAfterAdView < MIN_ACTIONS_BEFORE_INTERSTITIAL
            ) {
                logger?.invoke("SpiderWebManager: interstitial blocked by 3-action gate")
                onInterstitialGateBlocked?.invoke(flow.id, presentation.provider)
                // Undoes the view increment so the next evaluation lands on the same trigger
                // again: with nextTrigger 5 and numberOfViews 5 it drops back to 4, and the next
                // match brings it to 5 again.
                flowViewState[flow.id]?.let { flowViewState[flow.id] = it.copy(numberOfViews = it.numberOfViews - 1) }
                continue
            }

            // Counts are updated only after the gate passes, so a blocked interstitial uses none
            // of its limits.
            commitOfferSelection(flow, result.offerIndex)
            val presType =
                when (presentation) {
                    is FullscreenPresentation.Paywall -> "paywall"
                    is FullscreenPresentation.InterstitialAd -> "interstitial"
                }
            logger?.invoke("SpiderWebManager: selected flow=${flow.id} type=$presType")
            return presentation
        }
        return null
    }

    fun reportOfferShown(
        flowId: String,
        offerType: SpiderWebFlow.OfferType,
    ) {
        val flow = flows.firstOrNull { it.id == flowId }
        if (flow == null) {
            logger?.invoke("SpiderWebManager: reportOfferShown ignored - flow not found: $flowId")
            return
        }

        // The pending index is removed so it is used only once; without one, the first offer with
        // an equal type is looked up instead.
        val offerIndex = pendingShownOfferByFlowId.remove(flowId) ?: findOfferIndexByType(flow, offerType)
        if (offerIndex < 0 || offerIndex >= flow.offers.size) {
            logger?.invoke("SpiderWebManager: reportOfferShown ignored - offer type not found in flow: $flowId")
            return
        }

        // Apart from the validation above, the only effect is arming the interstitial gate and
        // restarting its action count.
        if (offerType is SpiderWebFlow.OfferType.InterstitialAd) {
            didShowInterstitialAd = true
            numberOfActionsAfterAdView = 0
        }
    }

    fun reportInterstitialDismissed() {
        // A dismissal counts as one action toward the three needed before the next interstitial.
        if (didShowInterstitialAd) numberOfActionsAfterAdView++
    }

    // Forgets the previous screen and resets per-session offer counts; per-day counts are kept
    fun onNewSession() {
        // View counters, trigger positions, scan indexes and the interstitial gate all carry over
        // into the new session.
        previousScreenName = null
        flowViewState =
            flowViewState.mapValues { (_, state) ->
                val updatedCounts =
                    state.offerCount.map { oc ->
                        when (oc) {
                            is OfferViewCount.Session ->
                                OfferViewCount.Session(perSession = oc.perSession.copy(numberOfOffersShown = 0))
                            is OfferViewCount.WithDays ->
                                OfferViewCount.WithDays(
                                    perDaysWithSession =
                                        oc.perDaysWithSession.copy(
                                            perSession = oc.perDaysWithSession.perSession.copy(numberOfOffersShown = 0),
                                        ),
                                )
                        }
                    }
                state.copy(offerCount = updatedCounts)
            }.toMutableMap()
    }

    // MARK: - Tracked offers persistence

    /** Restores tracked offers, dropping expired ones. */
    fun restoreTrackedOffers(trackedOffers: List<TrackedOfferState>) {
        // Replaces all in-memory tracked state; when two entries share a key, the later one wins.
        val valid = trackedOffers.filter { isValidTrackedOffer(it) }
        trackedState.clear()
        for (state in valid) {
            trackedState[trackedKey(state)] = state
        }
    }

    /** Returns a snapshot of current in-memory tracked offer state for persistence. */
    fun getTrackedOffersState(): List<TrackedOfferState> = trackedState.values.toList()

    /** Returns all paywall placement IDs from the current flows (non-interstitial offers). */
    fun getPaywallPlacementIds(): List<String> =
        flows.flatMap { flow ->
            flow.offers.mapNotNull { offer ->
                (offer.type as? SpiderWebFlow.OfferType.Paywall)?.id
            }
        }

    // MARK: - Limits

    private data class ShouldTriggerResult(
        val hasReachedLimit: Boolean,
        val offer: SpiderWebFlow.Offer?,
        val offerIndex: Int? = null,
    )

    /**
     * Creates missing state lazily, advances the view counter, finds an offer under its limits,
     * then applies the global timer and the trigger check. Only a result that carries an offer may
     * be shown, and nothing is counted until commitOfferSelection runs.
     */
    private fun shouldTriggerOffer(flow: SpiderWebFlow): ShouldTriggerResult {
        // Get or initialize the flow's view state
        var state = flowViewState[flow.id]
        if (state == null) {
            val counts = buildOfferCountForFlow(flow)
            // A flow without offers never gets state and is always treated as at its limit.
            if (counts.isEmpty()) return ShouldTriggerResult(true, null, null)
            state =
                FlowViewState(
                    nextTrigger = flow.frequency.firstShow,
                    numberOfViews = 0,
                    offerCount = counts,
                    indexOfLastShownOffer = 0,
                )
            flowViewState[flow.id] = state
        }

        // Increment views
        state = state.copy(numberOfViews = state.numberOfViews + 1)

        // Get the offer to consider: start from indexOfLastShownOffer, skip over exhausted ones
        val result =
            findNextAvailableOffer(state.indexOfLastShownOffer, state.offerCount)
                ?: return ShouldTriggerResult(true, null, null)
        val (offerCount, offerIndex) = result
        val finalCount = isOfferAtLimit(offerCount)

        // Global timer: block if the last shown offer (anywhere) was less than flow.timer seconds ago
        val lastTs = lastShownOfferTimestampMs
        /**
         * Timer is in seconds and uses integer division: with the last show 90,500 ms ago, elapsed
         * is 90, so a timer of 120 blocks. A timer of 0 or less disables the check, and the
         * timestamp is shared by all flows.
         */
        if (lastTs != null && flow.timer > 0) {
            val nowMs = currentTimeMs()
            val elapsedSec = (nowMs - lastTs) / 1000
            if (elapsedSec < flow.timer) {
                // Returns without storing state, so an evaluation blocked by the timer does not
                // count as a view.
                return ShouldTriggerResult(finalCount, null, null)
            }
        }

        if (!state.shouldShowOffer) {
            // Not time to show yet
            flowViewState[flow.id] = state
            return ShouldTriggerResult(isOfferAtLimit(offerCount), null, null)
        }

        // Time to show this offer
        flowViewState[flow.id] = state
        /**
         * The stored numberOfViews equals nextTrigger here; if the caller then skips the commit,
         * the state stays at this point.
         */
        return ShouldTriggerResult(finalCount, flow.offers[offerIndex], offerIndex)
    }

    /**
     * Requires state created by shouldTriggerOffer; with no state, nothing is recorded.
     */
    private fun commitOfferSelection(
        flow: SpiderWebFlow,
        offerIndex: Int,
    ) {
        val state = flowViewState[flow.id] ?: return

        // Mark the displayed offer as used for this time window
        val updatedCount = updateOfferLimit(state.offerCount[offerIndex])
        val updatedCounts = state.offerCount.toMutableList()
        updatedCounts[offerIndex] = updatedCount

        // Advance the trigger cycle and move to next offer
        val newNextTrigger = flow.frequency.nextShow?.let { state.nextTrigger + it } ?: state.nextTrigger
        // Wraps around: with 3 offers, showing index 2 makes the next scan start at 0.
        val newIndex = if (offerIndex == state.offerCount.size - 1) 0 else offerIndex + 1

        flowViewState[flow.id] =
            state.copy(
                nextTrigger = newNextTrigger,
                offerCount = updatedCounts,
                indexOfLastShownOffer = newIndex,
            )

        // Record per-day tracking info
        saveTracked(updatedCount)

        // Update global timestamp and record offer index for this flow (consumed by reportOfferShown)
        lastShownOfferTimestampMs = currentTimeMs()
        pendingShownOfferByFlowId[flow.id] = offerIndex
    }

    /**
     * Scans circularly: with 4 offers and startIndex 2 it checks 2, 3, 0, 1 and returns the first
     * offer under its limits, or null when all are at their limits.
     */
    private fun findNextAvailableOffer(
        startIndex: Int,
        offers: List<OfferViewCount>,
    ): Pair<OfferViewCount, Int>? {
        val count = offers.size
        // Scan from startIndex to end
        for (i in startIndex until count) {
            if (!isOfferAtLimit(offers[i])) {
                return offers[i] to i
            }
        }
        // Scan from beginning to startIndex
        for (i in 0 until startIndex) {
            if (!isOfferAtLimit(offers[i])) {
                return offers[i] to i
            }
        }
        return null
    }

    /**
     * Returns a new count with the session counter, and for WithDays also the per-day counter,
     * raised by one.
     */
    private fun updateOfferLimit(oc: OfferViewCount): OfferViewCount =
        when (oc) {
            is OfferViewCount.Session ->
                OfferViewCount.Session(
                    perSession = oc.perSession.copy(numberOfOffersShown = oc.perSession.numberOfOffersShown + 1),
                )
            is OfferViewCount.WithDays ->
                OfferViewCount.WithDays(
                    perDaysWithSession =
                        oc.perDaysWithSession.copy(
                            perSession =
                                oc.perDaysWithSession.perSession.copy(
                                    numberOfOffersShown = oc.perDaysWithSession.perSession.numberOfOffersShown + 1,
                                ),
                            perDays =
                                oc.perDaysWithSession.perDays.copy(
                                    numberOfOffersShown = oc.perDaysWithSession.perDays.numberOfOffersShown + 1,
                                ),
                        ),
                )
        }

    /**
     * Linear search by type equality that returns the first match, or -1 when there is none.
     */
    private fun findOfferIndexByType(
        flow: SpiderWebFlow,
        offerType: SpiderWebFlow.OfferType,
    ): Int {
        for ((index, offer) in flow.offers.withIndex()) {
            if (offer.type == offerType) return index
        }
        return -1
    }

    /**
     * The window is anchored at the first show: with days 7, shows on days 0 and 2 keep the day-0
     * timestamp with counts 1 and 2, and the first show after day 7 restarts at count 1 with a new
     * timestamp.
     */
    private fun saveTracked(oc: OfferViewCount) {
        if (oc !is OfferViewCount.WithDays) return
        val name = oc.perDaysWithSession.name
        val days = oc.perDaysWithSession.perDays.days
        val limit = oc.perDaysWithSession.perDays.limit
        val key = trackedKey(name, days, limit)
        val existing = trackedState[key]?.takeIf { isValidTrackedOffer(it) }
        trackedState[key] =
            TrackedOfferState(
                name = name,
                days = days,
                limit = limit,
                numberOfOffersShown = (existing?.numberOfOffersShown ?: 0) + 1,
                timestampMs = existing?.timestampMs ?: currentTimeMs(),
            )
    }

    private fun buildPresentation(
        flow: SpiderWebFlow,
        trigger: SpiderWebFlow.EventTrigger,
        offer: SpiderWebFlow.Offer,
        eventProperties: Map<String, Any?>,
        userProperties: Map<String, Any?>,
    ): FullscreenPresentation {
        // Null event property values are dropped from the trigger info.
        val eventProperties =
            eventProperties.mapNotNull { (key, value) ->
                value?.let { key to it }
            }.toMap()

        // Only the user properties named by the trigger are copied, and only those with non-null
        // values.
        val userProperties =
            trigger.userProperties.keys.mapNotNull { key ->
                userProperties[key]?.let { key to it }
            }.toMap()

        val triggerInfo =
            TriggerInfo(
                eventName = trigger.eventName,
                eventProperties = eventProperties,
                userProperties = userProperties,
            )
        // Exhaustive over the offer types, so each type maps to exactly one presentation kind.
        return when (val type = offer.type) {
            is SpiderWebFlow.OfferType.Paywall ->
                FullscreenPresentation.Paywall(
                    id = type.id,
                    flowId = flow.id,
                    triggerInfo = triggerInfo,
                )
            is SpiderWebFlow.OfferType.InterstitialAd ->
                FullscreenPresentation.InterstitialAd(
                    flowId = flow.id,
                    triggerInfo = triggerInfo,
                    provider = type.provider,
                )
        }
    }

    /**
     * MS_PER_DAY is 24 × 60 × 60 × 1000, and SCREEN_VIEW_EVENT matches the name screenViewed logs
     * with.
     */
    companion object {
        private const val MIN_ACTIONS_BEFORE_INTERSTITIAL = 3
        private const val MS_PER_DAY = 86_400_000L
        private const val SCREEN_NAME_FROM = "screen_name_from"
        private const val SCREEN_NAME_TO = "screen_name_to"
        private const val SCREEN_VIEW_EVENT = "rvn_screen_view"
    }
}
