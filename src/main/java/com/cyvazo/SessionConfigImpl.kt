/*
 * Default session settings: both URLs are always null, listeners start empty, and reset does
 * nothing.
 */
package com.cyvazo

import com.cyvazo.android.core.api.Session

import java.net.URL

internal class SessionConfigImpl : SessionConfig {
    override val baseUrl: URL? = null
    override val cdnUrl: URL? = null
    override val listeners: HashSet<Session.Listener> = HashSet()
    override fun reset() {

    }
}
