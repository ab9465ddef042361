package com.cyvazo

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StorageTest {

    @Test
    fun aRecordedSessionIsStoredUnderTheSdkFolder() {
        val smartlook = CyvazoTestSupport.fresh()
        smartlook.start()
        val sessionId = ServiceLocator.sessionRecorder.getSessionId()!!
        val storage = ServiceLocator.recordingStorage
        assertFalse(storage.hasSessionData(sessionId))
        smartlook.user.identifier = "stored-user"
        smartlook.stop()

        assertTrue(storage.hasSessionData(sessionId))
        val root = File(storage.getRootDirPath())
        assertEquals(File(SmartlookManager.application.noBackupFilesDir, "smartlook"), root)
        val names = root.walk().filter { it.isFile }.map { it.relativeTo(root).path }.toList()
        assertTrue(names.contains("session_recording/3e/sessions/$sessionId/records/0/record.txt"))
        assertTrue(names.any { it.startsWith("session_recording/3e/identification/") })
        assertEquals(listOf(0), storage.getRecordIndexes(sessionId))

        // The files are encrypted with the keystore's key: the identifier is not readable in them.
        val identification = root.walk().first { it.name == "identification.txt" }
        assertFalse(String(identification.readBytes(), Charsets.ISO_8859_1).contains("stored-user"))
    }

    @Test
    fun cleanUpRemovesOtherVersionsOfTheStorage() {
        CyvazoTestSupport.fresh()
        val app = SmartlookManager.application
        val storage = ServiceLocator.recordingStorage
        val old = File(File(storage.getRootDirPath()), "session_recording/2").apply { mkdirs() }
        val legacy = File(app.filesDir, "smartlook/2.0.0").apply { mkdirs() }

        assertFalse(storage.cleanUpStorage(app))
        CyvazoTestSupport.waitFor("clean up") { !old.exists() && !legacy.exists() }
        assertTrue(storage.cleanUpStorage(app))
    }
}
