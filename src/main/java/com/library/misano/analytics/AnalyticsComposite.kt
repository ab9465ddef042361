/*
 * Forwards each analytics call, unchanged and in list order, to every service in the list, so
 * several backends act as one AnalyticsService.
 */
package com.library.misano.analytics

/**
 * AnalyticsComposite fans out all analytic calls to multiple backend services.
 */
class AnalyticsComposite(
    private val services: List<AnalyticsService>
) : AnalyticsService {

    /**
     * Services are called one after another; an exception from one stops the loop before later
     * services run.
     */
    override fun logEvent(name: String, parameters: Map<String, Any>) {
        for (service in services) {
            service.logEvent(name, parameters)
        }
    }

    override fun setUserID(uid: String, createdAt: Long?) {
        for (service in services) {
            service.setUserID(uid, createdAt)
        }
    }

    override fun setUserProperty(key: String, value: Any) {
        for (service in services) {
            service.setUserProperty(key, value)
        }
    }

    override fun logScreenName(screenName: String) {
        for (service in services) {
            service.logScreenName(screenName)
        }
    }


}
