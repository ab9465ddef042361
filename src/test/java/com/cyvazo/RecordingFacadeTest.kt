/*
 * Drives the recorder through start, stop and reset and checks the status each step reports. It
 * also checks the cause given when recording is refused. One refusal is caused by too little free
 * storage. The other comes from the mock server's configuration answering that the project may not
 * record.
 */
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
class RecordingFacadeTest {

    @Test
    fun initializedFacadeStartsStopsAndResets() {
        val recorder = CyvazoTestSupport.fresh()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED), recorder.state.status)
        recorder.start()
        assertEquals(Status.Recording, recorder.state.status)
        assertTrue(ServiceLocator.sessionRecorder.hasActiveSession())
        recorder.stop()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.STOPPED), recorder.state.status)
        // reset() puts the status back to NOT_STARTED rather than keeping STOPPED.
        recorder.reset()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.NOT_STARTED), recorder.state.status)
    }

    @Test
    fun recordingNotAllowedShowsItsCause() {
        val recorder = CyvazoTestSupport.fresh()
        // A device with 40 MB free keeps less than the 50 MB a recording needs.
        ShadowStatFs.registerStats(SmartlookManager.application.noBackupFilesDir, 10_000, 10_000, 10_000)
        recorder.start()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.STORAGE_LIMIT_REACHED), recorder.state.status)
        recorder.stop()

        CyvazoTestSupport.fresh()
        CyvazoTestSupport.server.setRecordingAllowed(false)
        ServiceLocator.configManager.checkRecordingConfig(CyvazoTestSupport.PROJECT_KEY)
        // The configuration check answers asynchronously. waitFor polls until the config manager
        // holds the refusal, and only then does start() report the project limit.
        CyvazoTestSupport.waitFor("configuration") { !ServiceLocator.configManager.serverAllowedRecording.getState() }
        recorder.start()
        assertEquals(Status.NotRecording(Status.NotRecording.Cause.PROJECT_LIMIT_REACHED), recorder.state.status)
        recorder.stop()
    }
}
