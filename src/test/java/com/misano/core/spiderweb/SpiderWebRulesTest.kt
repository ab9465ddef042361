/*
 * Plain JUnit tests for the config-driven full-screen flows. SpiderWebParser turns JSON into
 * flows, and SpiderWebManager decides, event by event, whether a flow shows.
 * EventPropertyEvaluator matches triggers against event and user properties, and
 * OfferVisibilityParser maps purchased product ids to user types. Manager tests load flows with
 * updateSpiderWebs, then send processEvent over and over, where a non-null result means a
 * presentation was chosen. reportOfferShown, reportInterstitialDismissed and onNewSession, called
 * between events, feed back into the counters that later decisions use.
 */
package com.misano.core.spiderweb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the config-driven flows rest on: parsing, frequency, trigger evaluation, visibility. */
class SpiderWebRulesTest {

    /**
     * Builds a document with one flow; extra is spliced in after triggers so a test can add keys
     * such as priority.
     */
    private fun flowJson(freq: String, offers: String, trigger: String, extra: String = "") =
        """{"full_screen_flows":[{"freq":$freq,"offers":$offers,"triggers":[$trigger]$extra}]}"""

    /**
     * A paywall offer whose session limit of 100 is never reached within one test, so the other
     * rules are what decide.
     */
    private val paywallOffer = """[{"type":"paywall","id":"plac_a","limit":{"perSession":100}}]"""

    @Test
    fun parsingKeepsOnlyCompleteFlowsAndTracksOffersByDays() {
        val json = """{"full_screen_flows":[
            {"freq":{"firstShow":1},"offers":[{"type":"paywall","id":"plac_a","limit":{"perSession":1,"perDays":{"days":7,"maxViews":2}}}],
             "triggers":[{"event":"open"}],"priority":3},
            {"offers":[{"type":"paywall","id":"plac_b","limit":{"perSession":1}}],"triggers":[{"event":"open"}]},
            {"freq":{"firstShow":1},"offers":[{"type":"interstitial_ad_unknown","limit":{"perSession":1}}],"triggers":[{"event":"open"}]},
            {"freq":{"firstShow":1},"offers":[{"type":"interstitial_ad_applovin","limit":{"perSession":2}}],"triggers":[{"event":""}]},
            {"shouldShow":{"userType":["premium"]},"freq":{"firstShow":1},"offers":[{"type":"paywall","id":"plac_c","limit":{"perSession":1}}],"triggers":[{"event":"open"}]}
        ]}"""
        // For a non_sub user one flow of five survives. Dropped are the one without freq, the one
        // with an unknown offer type, the one with an empty event name and the premium-only one.
        val flows = SpiderWebParser.parse(json, trackedOffers = listOf("plac_a"), userTypes = setOf("non_sub"))
        assertEquals(1, flows.size)
        val flow = flows[0]
        assertEquals(SpiderWebFlow.OfferType.Paywall("plac_a"), flow.offers[0].type)
        // The perDays block sits beside the session limit of 1, giving WithDays(1, PerDay(7, 2)).
        assertEquals(SpiderWebFlow.OfferLimit.WithDays(1, SpiderWebFlow.PerDay(7, 2)), flow.offers[0].limit)
        // priority is unsigned, hence 3u.
        assertEquals(3u, flow.priority)
        // The same flow for a premium user also keeps the premium-only flow.
        assertEquals(2, SpiderWebParser.parse(json, listOf("plac_a"), setOf("premium")).size)
        // Text that is not JSON yields an empty list instead of throwing.
        assertTrue(SpiderWebParser.parse("not json", emptyList(), emptySet()).isEmpty())
        // A flow that fails to parse (a bare value where an object belongs) is dropped alone.
        val broken = """{"freq":{"firstShow":1},"offers":$paywallOffer,"triggers":[{"event":"open","properties":{"p":{"value":5}}}]}"""
        val good = """{"freq":{"firstShow":1},"offers":$paywallOffer,"triggers":[{"event":"open"}]}"""
        assertEquals(1, SpiderWebParser.parse("""{"full_screen_flows":[$broken,$good]}""", emptyList(), emptySet()).size)
    }

    @Test
    fun frequencyShowsOnFirstShowThenEveryNextShow() {
        val manager = SpiderWebManager()
        manager.updateSpiderWebs(
            listOf(flowJson("""{"firstShow":2,"nextShow":3}""", paywallOffer, """{"event":"tap"}""")),
            null, null, emptySet(),
        )
        val shownAt = (1..9).filter { manager.processEvent("tap", emptyMap(), emptyMap()) != null }
        // With firstShow 2 and nextShow 3, the second tap shows and then every third after it:
        // taps 2, 5 and 8 of 9.
        assertEquals(listOf(2, 5, 8), shownAt)
    }

    @Test
    fun aFlowHeldBackByTheInterstitialGateShowsOnceTheGateOpens() {
        val manager = SpiderWebManager()
        val offers = """[{"type":"interstitial_ad_applovin","limit":{"perSession":100}}]"""
        manager.updateSpiderWebs(listOf(flowJson("""{"firstShow":1,"nextShow":1}""", offers, """{"event":"tap"}""")), null, null, emptySet())
        // The cast fails the test if the first tap yields anything but an interstitial.
        val first = manager.processEvent("tap", emptyMap(), emptyMap()) as FullscreenPresentation.InterstitialAd
        manager.reportOfferShown(first.flowId, SpiderWebFlow.OfferType.InterstitialAd(first.provider))
        // Once the interstitial has been reported shown, the next tap returns null although the
        // frequency alone would allow it.
        assertNull(manager.processEvent("tap", emptyMap(), emptyMap()))
        // Three dismissals are reported before a show is expected again; the test does not pin how
        // few would do.
        repeat(3) { manager.reportInterstitialDismissed() }
        assertNotNull(manager.processEvent("tap", emptyMap(), emptyMap()))
    }

    @Test
    fun perSessionLimitStopsAFlowUntilTheNextSession() {
        val manager = SpiderWebManager()
        val offers = """[{"type":"paywall","id":"plac_a","limit":{"perSession":2}}]"""
        manager.updateSpiderWebs(listOf(flowJson("""{"firstShow":1,"nextShow":1}""", offers, """{"event":"tap"}""")), null, null, emptySet())
        val shown = (1..4).count { manager.processEvent("tap", emptyMap(), emptyMap()) != null }
        // perSession 2 lets only two of four taps show.
        assertEquals(2, shown)
        manager.onNewSession()
        // onNewSession resets the per-session count, so the next tap shows again.
        assertTrue(manager.processEvent("tap", emptyMap(), emptyMap()) != null)
    }

    /**
     * Parses a one-flow document built around the given properties and returns its only trigger;
     * single() fails if parsing dropped the flow.
     */
    private fun trigger(props: String, userProps: String = "{}") = SpiderWebParser.parse(
        flowJson("""{"firstShow":1}""", paywallOffer, """{"event":"buy","properties":$props,"user_properties":$userProps}"""),
        emptyList(), emptySet(),
    ).single().triggers.single()

    @Test
    fun eventPropertiesAreComparedByTheirOperators() {
        val t = trigger("""{"price":{"op":"gte","value":{"type":"double","value":9.5}},
            "tier":{"op":"in","value":{"type":"list(string)","value":["gold","silver"]}},
            "trial":{"op":"ne","value":{"type":"boolean","value":true}}}""")
        // price is an Int 10 checked against the double 9.5 with gte, so the comparison must be
        // numeric across types.
        val ok = mapOf<String, Any?>("price" to 10, "tier" to "gold", "trial" to false)
        assertTrue(EventPropertyEvaluator.evaluateEvent("buy", ok, t))
        // Event names are matched case-sensitively.
        assertFalse(EventPropertyEvaluator.evaluateEvent("Buy", ok, t))
        // 9.4 is below 9.5, so gte fails and so does the whole trigger.
        assertFalse(EventPropertyEvaluator.evaluateEvent("buy", ok + ("price" to 9.4), t))
        assertFalse(EventPropertyEvaluator.evaluateEvent("buy", ok + ("tier" to "bronze"), t))
        // A property the trigger names but the event lacks fails its condition; it is not skipped.
        assertFalse(EventPropertyEvaluator.evaluateEvent("buy", ok - "tier", t))
    }

    @Test
    fun userPropertiesMustAlsoMatch() {
        val t = trigger("{}", """{"rvn_user_types":{"op":"eq","value":{"type":"string","value":"premium"}}}""")
        // User properties come as a separate fourth argument and must satisfy their own
        // conditions; a value other than premium fails eq.
        assertTrue(EventPropertyEvaluator.evaluateEvent("buy", emptyMap(), t, mapOf("rvn_user_types" to "premium")))
        assertFalse(EventPropertyEvaluator.evaluateEvent("buy", emptyMap(), t, mapOf("rvn_user_types" to "")))
    }

    @Test
    fun offerVisibilityFollowsPurchasedProducts() {
        val json = """{"user_types":{"premium":{"product_ids":["premium_*"]},"lifetime":{"productIds":["forever"]}}}"""
        // A trailing * in product_ids matches by prefix, so premium_monthly and premium_year both
        // give premium.
        assertEquals(setOf("premium"), OfferVisibilityParser.parse(json, setOf("premium_monthly")))
        // The productIds spelling is read as well, and a product set can match more than one type.
        assertEquals(setOf("premium", "lifetime"), OfferVisibilityParser.parse(json, setOf("premium_year", "forever")))
        // With no match, or with JSON that holds no user_types object, the result is only non_sub.
        assertEquals(setOf("non_sub"), OfferVisibilityParser.parse(json, setOf("other")))
        assertEquals(setOf("non_sub"), OfferVisibilityParser.parse("[1]", setOf("forever")))
    }
}
