/*
 * Checks the user and session facade. It covers identity fields, their validation, and the visitor
 * and session URLs. It checks that openNew() on a user or session replaces the URL and notifies
 * listeners exactly once. It also checks that identification stored through the recording storage
 * is read back by a newly built DeviceIdentifier.
 */
package com.cyvazo

import com.cyvazo.android.core.api.Session
import com.cyvazo.android.core.api.User
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UserSessionTest {

    @Test
    fun userIdentityIsKeptAndOpenNewStartsANewVisitor() {
        val recorder = CyvazoTestSupport.fresh()
        recorder.start()
        val user = recorder.user
        user.identifier = "user-7"
        user.name = "Grace"
        user.email = "grace@example.com"
        user.properties.putString("tier", "gold")
        assertEquals("user-7", user.identifier)
        assertEquals("Grace", user.name)
        assertEquals("grace@example.com", user.email)
        assertEquals("gold", user.properties.getString("tier"))
        // The visitor URL is built on the mock server's host under /app/visitor/.
        val visitorUrl = user.url!!
        assertTrue(visitorUrl.toString().startsWith(CyvazoTestSupport.server.url() + "/app/visitor/"))

        val urls = mutableListOf<URL?>()
        val listener = object : User.Listener {
            override fun onUrlChanged(url: URL?) {
                urls += url
            }
        }
        user.listeners.add(listener)
        // openNew() clears identifier and name and calls each listener once with the new URL,
        // which differs from the previous one.
        user.openNew()
        user.listeners.remove(listener)

        assertNull(user.identifier)
        assertNull(user.name)
        assertEquals(listOf(user.url), urls)
        assertNotEquals(visitorUrl, user.url)
        recorder.stop()
    }

    @Test
    fun identificationOutlivesRestartsAndANewUserStartsWithoutIt() {
        val user = CyvazoTestSupport.fresh().user
        user.properties.putString("tier", "gold")
        user.identifier = "user-8"
        // Two restarts: each reads the identification the one before left stored.
        repeat(2) { assertEquals("gold", DeviceIdentifier(ServiceLocator.recordingStorage).userProperties.getString("tier")) }

        // openNew() clears the properties both in memory and in the stored identification.
        user.openNew()
        assertNull(user.properties.getString("tier"))
        assertNull(DeviceIdentifier(ServiceLocator.recordingStorage).userProperties.getString("tier"))
        user.properties.putString("tier", "silver")
        // A property set afterwards reaches storage only once the event buffer is persisted.
        ServiceLocator.eventBuffer.persist()
        assertEquals("silver", DeviceIdentifier(ServiceLocator.recordingStorage).userProperties.getString("tier"))
    }

    @Test
    fun userFieldsAreValidated() {
        val user = CyvazoTestSupport.fresh().user
        user.identifier = "kept"
        // Neither null nor a 121-character identifier is accepted, so the last valid value stays.
        // A 5001-character name or email is rejected too, which leaves the email null.
        user.identifier = null
        user.identifier = "x".repeat(121)
        assertEquals("kept", user.identifier)
        user.name = "Ada"
        user.name = "n".repeat(5001)
        assertEquals("Ada", user.name)
        user.email = "e".repeat(5001)
        assertNull(user.email)
    }

    @Test
    fun openNewSessionClosesTheSessionAndStartsAnother() {
        val recorder = CyvazoTestSupport.fresh()
        recorder.start()
        val firstId = ServiceLocator.sessionRecorder.getSessionId()!!
        val firstUrl = recorder.user.session.url!!
        // The session URL ends with the session id; urlWithTimestamp adds a time query parameter.
        assertTrue(firstUrl.toString().endsWith("/$firstId"))
        assertTrue(recorder.user.session.urlWithTimestamp.toString().contains("time="))

        val urls = mutableListOf<URL>()
        val listener = object : Session.Listener {
            override fun onUrlChanged(url: URL) {
                urls += url
            }
        }
        recorder.user.session.listeners.add(listener)
        // Opening a new session switches to a new session id and notifies listeners once with the
        // new URL. Record 0 of the first session stays readable in storage.
        recorder.user.session.openNew()
        recorder.user.session.listeners.remove(listener)

        val secondId = ServiceLocator.sessionRecorder.getSessionId()!!
        assertNotEquals(firstId, secondId)
        assertEquals(listOf(recorder.user.session.url), urls)
        assertTrue(ServiceLocator.recordingStorage.readRecord(firstId, 0) != null)
        recorder.stop()
    }
}
