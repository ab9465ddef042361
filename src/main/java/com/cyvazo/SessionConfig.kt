/*
 * Contract for session settings: optional base and CDN URLs, listeners, and a reset.
 */
package com.cyvazo

import com.cyvazo.android.core.api.Session

import java.net.URL

internal interface SessionConfig {
    val baseUrl: URL?
    val cdnUrl: URL?
    val listeners: MutableSet<Session.Listener>

    fun reset()
}
