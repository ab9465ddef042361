/*
 * Exposes session operations and logs an API-call metric each time one is used. listeners is a
 * wrapped view over sessionHandler's own listener list, and its observer logs a metric when a
 * listener is added. reset opens a new session but keeps the existing configuration. The two URL
 * properties fetch the session URL, plain or with a timestamp, and log the matching metric.
 */
package com.cyvazo

import com.cyvazo.android.core.api.Session
import com.cyvazo.sdk.common.utils.MutableListObserver
import com.cyvazo.sdk.common.utils.set.ListWrapper
import com.cyvazo.sdk.common.utils.set.MutableSetWrapper
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric
import java.net.URL

internal class SessionController(
        private val sessionHandler: SessionHandler,
        private val metrics: Metrics
) : SessionConfig {

    override val listeners: MutableSetWrapper<Session.Listener> = MutableSetWrapper(
            ListWrapper(
                    MutableListObserver(
                            sessionHandler.sessionListeners,
                            createListenerObserver()
                    )
            )
    )

    private fun createListenerObserver() = object : MutableListObserver.Observer<Session.Listener> {
        override fun onAdded(element: Session.Listener) {
            metrics.log(ApiCallMetric.AddSessionListener)
        }
    }

    override fun reset() {
        sessionHandler.openNewSession(resetConfigs = false)
        metrics.log(ApiCallMetric.OpenNewSession)
    }

    /**
     * Because this is a getter, every read logs a metric and queries sessionHandler again.
     */
    override val baseUrl: URL? get() {
        metrics.log(ApiCallMetric.GetSessionUrl)
        return sessionHandler.getSessionUrl()
    }

    override val cdnUrl: URL? get() {
        metrics.log(ApiCallMetric.GetSessionUrlWithTimestamp)
        return sessionHandler.getSessionUrl(withTimestamp = true)
    }
}
