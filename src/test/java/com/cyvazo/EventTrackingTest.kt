/*
 * Checks how tracked events end up in a session's stored record. Custom events carry merged
 * properties, navigation exits carry durations and network requests carry truncated bodies. Events
 * outside recording or with bad names are dropped, and none are lost while events are drained
 * concurrently. recordedSession starts a fresh recording, runs the block, stops, then parses
 * record 0 of that session.
 */
package com.cyvazo

import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.android.core.api.model.SmartlookNetworkRequest
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EventTrackingTest {

    /**
     * Runs block between start and stop, so every event it tracks falls inside one session; stop
     * leaves the record that is read back.
     */
    private fun recordedSession(block: () -> Unit): JSONObject {
        val recorder = CyvazoTestSupport.fresh()
        recorder.start()
        val sessionId = ServiceLocator.sessionRecorder.getSessionId()!!
        block()
        recorder.stop()
        return JSONObject(ServiceLocator.recordingStorage.readRecord(sessionId, 0)!!)
    }

    @Test
    fun trackedEventsAreStoredWithTheRecord() {
        val record = recordedSession {
            val recorder = com.cyvazo.android.core.api.Smartlook.instance
            // eventProperties hold shared properties that are merged into each custom event's
            // props, as the "app" assertion checks.
            recorder.eventProperties.putString("app", "shop")
            recorder.trackEvent("added", Properties().putString("item", "tea"))
            recorder.trackNavigationEnter("Cart")
            recorder.trackNavigationExit("Cart")
            // The request body is 12,000 characters long. The stored event keeps 10,000 of them
            // and marks the body as truncated.
            recorder.trackNetworkRequest(
                SmartlookNetworkRequest(50, URL("https://shop.example/cart"), "POST", null, "okhttp",
                    SmartlookNetworkRequest.Status.ERROR, 500, false, "x".repeat(12_000), null)
            )
        }
        val custom = record.getJSONArray("customEvents").getJSONObject(0)
        assertEquals("added", custom.getString("name"))
        assertEquals("tea", custom.getJSONObject("props").getString("item"))
        assertEquals("shop", custom.getJSONObject("props").getString("app"))

        val navigation = record.getJSONArray("navigationEvents")
        // single fails if the exit of Cart is missing or recorded twice.
        val exit = (0 until navigation.length()).map { navigation.getJSONObject(it) }.single { it.getString("name") == "Cart" && it.getString("state") == "exit" }
        assertTrue(exit.getLong("duration") >= 0)

        val network = record.getJSONArray("networkEvents").getJSONObject(0)
        assertEquals(10_000, network.getString("requestBody").length)
        assertTrue(network.getBoolean("requestBodyTruncated"))
    }

    @Test
    fun eventsTrackedWhileARecordIsDrainedAreAllKept() {
        CyvazoTestSupport.fresh()
        val handler = TrackingHandler(ServiceLocator.configManager)
        // A second thread tracks 20,000 events while this thread drains over and over. A last
        // drain after the tracker ends collects the rest. The total must be exactly 20,000, so no
        // event may be lost or counted twice between drains.
        val tracker = Thread { repeat(20_000) { handler.trackCustomEvent("tap", null) } }.apply { start() }
        var drained = 0
        while (tracker.isAlive) drained += handler.drainEvents().size
        drained += handler.drainEvents().size
        assertEquals(20_000, drained)
    }

    @Test
    fun eventsOutsideRecordingOrWithInvalidNamesAreDropped() {
        val recorder = CyvazoTestSupport.fresh()
        // Tracked before start, so it belongs to no record.
        recorder.trackEvent("before_start")
        val record = recordedSession {
            val sl = com.cyvazo.android.core.api.Smartlook.instance
            // A name that starts with a digit is rejected; only ok_name is expected.
            sl.trackEvent("9starts_with_digit")
            sl.trackEvent("ok_name")
            sl.trackNavigationExit("NeverEntered")
        }
        val names = record.getJSONArray("customEvents").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(listOf("ok_name"), names)
        val exit = record.getJSONArray("navigationEvents").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("name") == "NeverEntered" }
        // An exit without a matching enter is still recorded, with a duration of -1.
        assertEquals(-1L, exit.getLong("duration"))
    }
}
