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
        val smartlook = CyvazoTestSupport.fresh()
        assertEquals(CyvazoTestSupport.server.url(), smartlook.setupConfiguration.relayProxyHost)
        assertEquals(Region.EU, smartlook.setupConfiguration.region)
        smartlook.setupConfiguration.region = Region.US
        assertEquals(Region.US, smartlook.setupConfiguration.region)
        assertTrue(CyvazoTestSupport.server.received("/rec/check").any { it.query["key"] == CyvazoTestSupport.PROJECT_KEY })

        smartlook.reset()
        assertNull(smartlook.setupConfiguration.relayProxyHost)
        assertEquals(Region.EU, smartlook.setupConfiguration.region)
    }

    @Test
    fun logListenersGetOnlyAllowedAspects() {
        val smartlook = CyvazoTestSupport.fresh()
        val messages = mutableListOf<String>()
        val listener = object : LogListener {
            override fun onLog(aspect: Long, tag: String, message: String, errorMessage: String?) {
                messages += "$tag: $message"
            }
        }
        smartlook.log.listeners.let { (it as MutableSet<LogListener>).add(listener) }
        try {
            smartlook.log.allowedLogAspects = LogAspect.NONE
            smartlook.stop()
            assertTrue(messages.isEmpty())

            smartlook.log.allowedLogAspects = LogAspect.API
            smartlook.stop()
            assertEquals(listOf("API: stopRecording(): SDK recording was already stopped."), messages)
        } finally {
            smartlook.log.allowedLogAspects = LogAspect.NONE
            (smartlook.log.listeners as MutableSet<LogListener>).remove(listener)
        }
    }
}
