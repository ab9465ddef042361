/*
 * Checks rules under the SDK's jobs under Robolectric: ConfigManager's parsing of remote config
 * values, ScoreBucketAssigner's thresholds and SessionManager's counting. Config tests write a
 * JSON file of key-to-string pairs and point the remoteconfig.file system property at it. Each
 * then builds a ConfigManager over FirebaseConfigProvider and runs the main looper until
 * configLoaded turns true. The property is put back after every test, so later tests see the path
 * they started with.
 */
package com.library.misano

import com.library.misano.config.ConfigManager
import com.library.misano.config.FirebaseConfigProvider
import com.library.misano.config.PaywallPresentationModeMapper.PaywallPresentationMode
import com.library.misano.storage.SessionManager
import com.misano.core.score.ScoreBucketAssigner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The rules under the SDK's jobs: remote config parsing, score buckets, session counting. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    /**
     * A getter, so each use asks Robolectric for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, so restoreConfigFile can undo what loadConfig and the
     * failed-load test set.
     */
    private val configFile = System.getProperty("remoteconfig.file")

    @After
    fun restoreConfigFile() {
        System.setProperty("remoteconfig.file", configFile)
    }

    private fun loadConfig(values: Map<String, String>): ConfigManager {
        // A fresh file per call; deleteOnExit removes it when the JVM ends, not when the test
        // ends.
        val file = File.createTempFile("remote_config", ".json").apply { deleteOnExit() }
        // JSONObject writes each map value as a JSON string, so nested objects arrive escaped and
        // ConfigManager must parse them a second time.
        file.writeText(org.json.JSONObject(values).toString())
        // Set before ConfigManager is constructed, so the load that construction starts reads this
        // file.
        System.setProperty("remoteconfig.file", file.path)
        val manager = ConfigManager(FirebaseConfigProvider(app))
        idleUntil { manager.configLoaded.value }
        // idleUntil gives up without failing after 5 s, so this assertion is what turns a load
        // that never finishes into a test failure.
        assertTrue(manager.configLoaded.value)
        return manager
    }

    /** Runs the main looper until condition holds, at most 5 s. */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread; the 10 ms sleep gives background loading
            // time to finish between passes.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun configValuesAreParsed() {
        val config = loadConfig(mapOf(
            "rvn_paywall_display_mode" to """{"enabled":false,"isFullScreen":false}""",
            "rvn_user_score_bucket_distribution" to """{"low":0.3,"high":1.0}""",
            "rvn_user_types_mapping" to """{"user_types":{"premium":{"product_ids":["p1","p2"]}}}""",
            "rvn_session_duration" to "600",
            "rvn_ad_units_v0" to """{"admob_interstitital":["a1"],"ironsource_interstitital":[],"applovin_interstitital":["m1"]}""",
            "rvn_screen_mapping_v0" to """[{"screenName":"Home","mappedName":"home"}]""",
            "rvn_tracked_offers" to """{"offers":["plac_a"]}""",
        ))
        // enabled false with isFullScreen false maps to Placement(false).
        assertEquals(PaywallPresentationMode.Placement(false), config.paywallPresentationMode)
        assertEquals(mapOf("low" to 0.3, "high" to 1.0), config.scoreBucketDistribution)
        assertEquals(mapOf("premium" to setOf("p1", "p2")), config.userTypesMapping)
        assertEquals(600, config.sessionDurationSeconds)
        // Only the admob list is compared, but the empty and the other lists in the same value
        // must parse too.
        assertEquals(listOf("a1"), config.getAdUnit()?.admob_interstitital)
        // The array of screenName/mappedName objects becomes a map from one to the other.
        assertEquals(mapOf("Home" to "home"), config.screenMapping())
        assertEquals(listOf("plac_a"), config.trackedOffers)
    }

    @Test
    fun missingOrBrokenConfigFallsBack() {
        val config = loadConfig(mapOf(
            "rvn_paywall_display_mode" to "{broken",
            "rvn_user_types_mapping" to "[]",
            "rvn_session_duration" to "0",
        ))
        // Unparseable JSON for the display mode falls back to Placement(true).
        assertEquals(PaywallPresentationMode.Placement(true), config.paywallPresentationMode)
        // A key absent from the file gives an empty distribution, as the tracked offers do below.
        assertTrue(config.scoreBucketDistribution.isEmpty())
        // An array where an object is expected gives an empty mapping rather than an error.
        assertTrue(config.userTypesMapping.isEmpty())
        // A session duration of 0 is not kept; the 1800-second default takes its place.
        assertEquals(1800, config.sessionDurationSeconds)
        assertTrue(config.trackedOffers.isEmpty())
    }

    @Test
    fun aCallerWaitingAfterAFailedFirstLoadIsToldOnceAnUpdateLoads() {
        // createTempFile then delete leaves the path of a file that no longer exists, so the first
        // load fails.
        System.setProperty("remoteconfig.file", File.createTempFile("absent", ".json").apply { delete() }.path)
        val config = ConfigManager(FirebaseConfigProvider(app))
        ShadowLooper.idleMainLooper()
        // After one looper pass the failed load has left configLoaded false.
        assertFalse(config.configLoaded.value)
        var told = 0
        // Registered while nothing is loaded, so the callback has to wait; told counts how often
        // it fires.
        config.onConfigLoaded { told++ }

        val file = File.createTempFile("remote_config", ".json").apply { deleteOnExit() }
        file.writeText(org.json.JSONObject(mapOf("rvn_session_duration" to "600")).toString())
        System.setProperty("remoteconfig.file", file.path)
        var updated: Boolean? = null
        // updateConfig reports success through its callback, and that success must release the
        // waiting callback exactly once.
        config.updateConfig { updated = it }
        idleUntil { updated != null }
        assertEquals(true, updated)
        assertEquals(1, told)
    }

    @Test
    fun scoreBucketIsTheFirstThresholdAboveTheScore() {
        val sorted = ScoreBucketAssigner.sortDistribution(mapOf("high" to 1.0, "low" to 0.3, "mid" to 0.7))
        // Sorting is by threshold ascending, whatever order the map came in.
        assertEquals(listOf("low", "mid", "high"), sorted.map { it.first })
        // assignBucket returns the first bucket whose threshold is strictly above the score: 0.29
        // gives low, 0.3 is not below 0.3 so it gives mid, and 0.99 gives high.
        assertEquals("low", ScoreBucketAssigner.assignBucket(0.29, sorted))
        assertEquals("mid", ScoreBucketAssigner.assignBucket(0.3, sorted))
        assertEquals("high", ScoreBucketAssigner.assignBucket(0.99, sorted))
        // A score of 1.0 passes every threshold and gets other, as any score does against an empty
        // list.
        assertEquals("other", ScoreBucketAssigner.assignBucket(1.0, sorted))
        assertEquals("other", ScoreBucketAssigner.assignBucket(0.1, emptyList()))
    }

    @Test
    fun sessionsAreCountedPerLaunchAndAfterTimeout() {
        val sessions = SessionManager(app)
        assertEquals(0, sessions.getCurrentSession().number)
        // Each getCurrentSession call counts as a launch: the first reads 0, the second 1.
        assertEquals(1, sessions.getCurrentSession().number)
        val now = System.currentTimeMillis()
        // The timeout boundary sits at 1,800,000 ms (30 minutes) since last activity: 1,799,000 ms
        // is still the same session, exactly 1,800,000 ms starts a new one.
        assertFalse(sessions.shouldCreateNewSession(now - 1_799_000))
        assertTrue(sessions.shouldCreateNewSession(now - 1_800_000))
        assertEquals(2, sessions.createNewSession().number)
        // createNewSession moves the number to 2, and getSession reads it back without counting
        // another launch.
        assertEquals(2, sessions.getSession().number)
    }
}
