/*
 * Checks the setup configuration that fresh() prepares and what reset() undoes. It also checks
 * that log listeners receive only messages whose aspect is allowed. The log test adds its listener
 * to the shared listener set and restores that set afterwards.
 */
package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Region
import com.cyvazo.sdk.log.LogAspect
import com.cyvazo.sdk.log.LogListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SetupAndLogTest {

    @Test
    fun setupConfigurationPointsTheClientAtTheRelayHost() {
        val recorder = CyvazoTestSupport.fresh()
        // fresh() points the relay proxy host at the mock server, which is how the check request
        // below reaches it; the region starts as EU.
        assertEquals(CyvazoTestSupport.server.url(), recorder.setupConfiguration.relayProxyHost)
        assertEquals(Region.EU, recorder.setupConfiguration.region)
        recorder.setupConfiguration.region = Region.US
        assertEquals(Region.US, recorder.setupConfiguration.region)
        // The server must have received a /rec/check request whose key query parameter carries the
        // project key.
        assertTrue(CyvazoTestSupport.server.received("/rec/check").any { it.query["key"] == CyvazoTestSupport.PROJECT_KEY })

        recorder.reset()
        assertNull(recorder.setupConfiguration.relayProxyHost)
        assertEquals(Region.EU, recorder.setupConfiguration.region)
    }

    @Test
    fun logListenersGetOnlyAllowedAspects() {
        val recorder = CyvazoTestSupport.fresh()
        val messages = mutableListOf<String>()
        val listener = object : LogListener {
            override fun onLog(aspect: Long, tag: String, message: String, errorMessage: String?) {
                messages += "$tag: $message"
            }
        }
        // listeners is exposed as a read-only set, so the test casts it to add its own listener.
        // The finally block removes it and turns logging off, so later tests get no messages.
        recorder.log.listeners.let { (it as MutableSet<LogListener>).add(listener) }
        try {
            recorder.log.allowedLogAspects = LogAspect.NONE
            recorder.stop()
            assertTrue(messages.isEmpty())

            // With only API allowed, the second stop() logs exactly one API-tagged message,
            // because recording is already stopped.
            recorder.log.allowedLogAspects = LogAspect.API
            recorder.stop()
            assertEquals(listOf("API: stopRecording(): SDK recording was already stopped."), messages)
        } finally {
            recorder.log.allowedLogAspects = LogAspect.NONE
            (recorder.log.listeners as MutableSet<LogListener>).remove(listener)
        }
    }
}
