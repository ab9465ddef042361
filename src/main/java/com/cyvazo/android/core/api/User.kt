/*
 * Wraps project info as the user facade: email, identifier and name read and write it directly.
 * The Session built from the session config is created once and kept for the life of this object.
 */
package com.cyvazo.android.core.api

import com.cyvazo.ProjectInfo
import com.cyvazo.SessionConfig
import com.cyvazo.android.core.api.model.Properties
import java.net.URL

@Suppress("unused")
class User internal constructor(private val userApi: ProjectInfo, sessionApi: SessionConfig) {
    var email: String?
        get() = userApi.email
        set(value) {
            userApi.email = value
        }

    var identifier: String?
        get() = userApi.identifier
        set(value) {
            userApi.identifier = value
        }

    var name: String?
        get() = userApi.name
        set(value) {
            userApi.name = value
        }

    val properties: Properties
        get() = userApi.properties

    val session: Session = Session(sessionApi)

    val url: URL?
        get() = userApi.url

    val listeners = userApi.listeners

    /**
     * Forwards to clear on the project info, not to the session's reset.
     */
    fun openNew() = userApi.clear()

    interface Listener {
        fun onUrlChanged(url: URL?)
    }
}
