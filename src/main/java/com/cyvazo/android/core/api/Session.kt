/*
 * Exposes the session config's base and CDN URLs and its listeners, and openNew forwards to the
 * config's reset call.
 */
package com.cyvazo.android.core.api

import com.cyvazo.SessionConfig
import java.net.URL

@Suppress("unused")
class Session internal constructor(private val api: SessionConfig) {
    val url: URL?
        get() = api.baseUrl

    val urlWithTimestamp: URL?
        get() = api.cdnUrl

    val listeners = api.listeners

    fun openNew() = api.reset()

    interface Listener {
        fun onUrlChanged(url: URL)
    }
}
