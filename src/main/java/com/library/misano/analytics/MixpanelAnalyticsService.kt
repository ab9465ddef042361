/*
 * Forwards AnalyticsService calls to a Mixpanel instance supplied by the caller. Event parameters
 * pass through toJson, which skips any value JSONObject.put rejects. User properties and the
 * user's creation date are written both to the people profile and as super properties, so that
 * later tracked events carry them too. Screen-name calls do nothing.
 */
package com.library.misano.analytics

import com.library.misano.utils.SdkLogger
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MixpanelAnalyticsService(
    private val mixpanel: MixpanelAPI
) : AnalyticsService {

    override fun logEvent(name: String, parameters: Map<String, Any>) {
        val props = toJson(parameters)
        // Both an empty map and a map whose values were all skipped lead to a track call with no
        // properties.
        if (props.length() == 0) {
            mixpanel.track(name)
        } else {
            mixpanel.track(name, props)
        }
    }

    override fun setUserID(uid: String, createdAt: Long?) {
        createdAt?.let {
            // Date takes epoch milliseconds, and the formatter uses the device's default time
            // zone, so the same createdAt can give different day strings on devices in different
            // zones.
            val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(it))
            mixpanel.people.set(USER_CREATED_AT_KEY, dateStr)
            // A null createdAt skips both writes, so any earlier created_at value is kept.
            mixpanel.registerSuperProperties(JSONObject().put(USER_CREATED_AT_KEY, dateStr))
        }

        mixpanel.identify(uid)
    }

    override fun setUserProperty(key: String, value: Any) {
        mixpanel.people.set(key, value)
        mixpanel.registerSuperProperties(JSONObject().put(key, value))
    }

    override fun logScreenName(screenName: String) {
        // Screen names are not tracked for Mixpanel
    }

    /**
     * Converts Map<String, Any> to JSONObject safely
     * Skips non-serializable values instead of crashing
     */
    private fun toJson(map: Map<String, Any>): JSONObject {
        val json = JSONObject()

        map.forEach { (key, value) ->
            try {
                // JSONObject.put throws for non-finite numbers such as NaN, and catching per key
                // keeps the remaining keys in the result.
                json.put(key, value)
            } catch (e: Exception) {
                SdkLogger.w(
                    TAG,
                    "Skipping non-serializable parameter '$key': ${e.message}"
                )
            }
        }

        return json
    }

    companion object {

        private const val TAG = "MixpanelAnalyticsService"
        private const val USER_CREATED_AT_KEY = "user_created_at"
    }
}
