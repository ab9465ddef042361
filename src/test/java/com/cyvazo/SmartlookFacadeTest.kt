package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SmartlookFacadeTest {

    @Test
    fun initializedFacadeStartsStopsAndResets() {
        val smartlook = CyvazoTestSupport.fresh()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED), smartlook.state.status)
        smartlook.start()
        assertEquals(Status.Recording, smartlook.state.status)
        assertTrue(ServiceLocator.sessionRecorder.hasActiveSession())
        smartlook.stop()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.STOPPED), smartlook.state.status)
        smartlook.reset()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED), smartlook.state.status)
    }

    @Test
    fun recordingNotAllowedShowsItsCause() {
        val smartlook = CyvazoTestSupport.fresh()
        // A device with 40 MB free keeps less than the 50 MB a recording needs.
        ShadowStatFs.registerStats(SmartlookManager.application.noBackupFilesDir, 10_000, 10_000, 10_000)
        smartlook.start()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.STORAGE_LIMIT_REACHED), smartlook.state.status)
        smartlook.stop()

        CyvazoTestSupport.fresh()
        CyvazoTestSupport.server.setRecordingAllowed(false)
        ServiceLocator.configManager.checkRecordingConfig(CyvazoTestSupport.PROJECT_KEY)
        CyvazoTestSupport.waitFor("configuration") { !ServiceLocator.configManager.serverAllowedRecording.getState() }
        smartlook.start()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.PROJECT_LIMIT_REACHED), smartlook.state.status)
        smartlook.stop()
    }
}
