/*
 * Checks that preference values written through the recorder read back at once from its state,
 * with no commit step, and that out-of-range or invalid values are ignored. Each test builds its
 * recorder with CyvazoTestSupport.fresh(). The Preferences store is driven directly over a cache
 * object that keeps its bytes in memory. Metrics are inspected by dumping them and summing
 * nothing: each dump shows only the reads since the previous dump.
 */
package com.cyvazo

import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.common.storage.cache.ISimplePermanentCache
import com.cyvazo.sdk.common.storage.preferences.Preferences
import com.cyvazo.sdk.interactions.Interactions
import com.cyvazo.sdk.interactions.model.Interaction
import com.cyvazo.sdk.metrics.Metrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PreferencesTest {

    @Test
    fun preferencesReadBackInTheState() {
        val recorder = CyvazoTestSupport.fresh(RenderingMode.NATIVE)
        recorder.preferences.frameRate = 5
        assertEquals(5, recorder.preferences.frameRate)
        assertEquals(5, recorder.state.frameRate)
        assertEquals(RenderingMode.NATIVE, recorder.state.renderingMode)
        recorder.preferences.renderingMode = RenderingMode.NO_RENDERING
        assertEquals(RenderingMode.NO_RENDERING, recorder.state.renderingMode)
        assertEquals(CyvazoTestSupport.PROJECT_KEY, recorder.state.projectKey)
    }

    @Test
    fun eachStateReadIsCountedOnceInItsMetric() {
        val recorder = CyvazoTestSupport.fresh()
        // Searches every metric array for the entry named getFrameRateState; single() fails the
        // test if that entry is absent or appears twice.
        fun frameRateReads(): Int {
            val metrics = Metrics.dumpMetrics()!!
            return metrics.keys().asSequence().map { metrics.getJSONArray(it) }
                .flatMap { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                .single { it.getString("name") == "getFrameRateState" }.getInt("value")
        }
        // This dump discards reads made during setup. The assertions show that each dump resets
        // the count, so three reads give 3 and the one read after that dump gives 1.
        Metrics.dumpMetrics()
        repeat(3) { recorder.state.frameRate }
        assertEquals(3, frameRateReads())
        recorder.state.frameRate
        assertEquals(1, frameRateReads())
    }

    @Test
    fun frameRateOutsideOneToTenKeepsTheLastValidOne() {
        val recorder = CyvazoTestSupport.fresh()
        recorder.preferences.frameRate = 4
        // 30 is outside the accepted range of one to ten, so it is dropped and 4 stays.
        recorder.preferences.frameRate = 30
        assertEquals(4, recorder.state.frameRate)
    }

    @Test
    fun trackingFlagsEnableTheirEventsAndInteractions() {
        val recorder = CyvazoTestSupport.fresh()
        val tracking = recorder.preferences.eventTracking
        tracking.enableAll()
        tracking.navigation.isActivityEnabled = false
        assertFalse(recorder.state.eventTracking.navigation.isActivityEnabled)
        assertTrue(recorder.state.eventTracking.navigation.isFragmentEnabled)

        // Turning the selector flag off removes Tap from the allowed interactions but keeps
        // RageTap; disableAll then leaves PhoneButton as the only one allowed.
        tracking.interaction.isSelectorEnabled = false
        assertFalse(Interactions.allowedInteractions.contains(Interaction.Touch.Gesture.Tap::class))
        assertTrue(Interactions.allowedInteractions.contains(Interaction.Touch.Gesture.RageTap::class))

        tracking.interaction.disableAll()
        assertEquals(setOf(Interaction.PhoneButton::class), Interactions.allowedInteractions.toSet())
    }

    @Test
    fun aStoredStringMapIsReadBackAfterARestart() {
        // Keeps the bytes in a field, so a second Preferences built on the same object sees what
        // the first committed, just as after a restart.
        val file = object : ISimplePermanentCache {
            var bytes: ByteArray? = null
            override fun readBytes() = bytes
            override fun writeBytes(bytes: ByteArray) { this.bytes = bytes }
        }
        Preferences(file).apply { putStringMap("sessions", mapOf("s1" to "v1")); putInt("frames", 7); commit() }
        val restarted = Preferences(file)
        assertEquals(mapOf("s1" to "v1"), restarted.getStringMap("sessions"))
        assertEquals(7, restarted.getInt("frames"))
    }

    @Test
    fun projectKeyMustBeValidAndCannotBeReplaced() {
        val recorder = CyvazoTestSupport.fresh()
        // reset() clears the key fresh() stored, so the invalid keys are tried on an empty state:
        // a too-short key and a 40-character key with a non-hex character both leave it null. Once
        // a valid key is stored, a second valid key does not replace it.
        recorder.reset()
        recorder.preferences.projectKey = "short"
        assertNull(recorder.state.projectKey)
        recorder.preferences.projectKey = "0123456789abcdef0123456789abcdef0123456!"
        assertNull(recorder.state.projectKey)

        recorder.preferences.projectKey = CyvazoTestSupport.PROJECT_KEY
        recorder.preferences.projectKey = "ffffffffffffffffffffffffffffffffffffffff"
        assertEquals(CyvazoTestSupport.PROJECT_KEY, recorder.state.projectKey)
    }
}
