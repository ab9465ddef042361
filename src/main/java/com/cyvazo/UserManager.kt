/*
 * Gives access to the current user's name, email, identifier, URL, properties and listeners, and
 * logs an API-call metric on nearly every access. Name and email are kept in the identifier's user
 * properties, the identifier lives on the identifier object itself, and the URL and new-user
 * action go through the session handler. Setters validate first and log whether validation passed.
 * Values that fail validation are not stored.
 */
package com.cyvazo

import com.cyvazo.android.core.api.User
import com.cyvazo.android.core.api.model.Properties
import com.cyvazo.sdk.common.utils.MutableListObserver
import com.cyvazo.sdk.common.utils.set.ListWrapper
import com.cyvazo.sdk.common.utils.set.MutableSetWrapper
import com.cyvazo.sdk.common.utils.validation.extensions.validate
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

import java.net.URL

internal class UserManager(
    private val identificationHandler: DeviceIdentifier,
    private val sessionHandler: SessionHandler,
    private val metricsHandler: Metrics
) : ProjectInfo {

    override var name: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetUserName)
            return identificationHandler.userProperties.getString("name")
        }
        set(value) {
            // A null value is never stored, even when validation accepts it, so null cannot clear
            // the stored name. The metric only records the validation result.
            val isValid = value.validate(PropertyValueRuleset)
            if (isValid && value != null) identificationHandler.userProperties.putString("name", value)
            metricsHandler.log(ApiCallMetric.SetUserName(isValid))
        }

    override var email: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetUserEmail)
            return identificationHandler.userProperties.getString("email")
        }
        set(value) {
            val isValid = value.validate(PropertyValueRuleset)
            if (isValid && value != null) identificationHandler.userProperties.putString("email", value)
            metricsHandler.log(ApiCallMetric.SetUserEmail(isValid))
        }

    override var identifier: String?
        get() {
            metricsHandler.log(ApiCallMetric.GetUserIdentifier)
            return identificationHandler.userIdentifier
        }
        set(value) {
            // The identifier is checked against ProjectKeyRuleset rather than the property ruleset
            // used for name and email. On failure the previous identifier stays in place.
            if (value.validate(ProjectKeyRuleset)) {
                identificationHandler.userIdentifier = value
                metricsHandler.log(ApiCallMetric.SetUserIdentifier(true))
            } else {
                metricsHandler.log(ApiCallMetric.SetUserIdentifier(false))
            }
        }

    override val url: URL?
        get() {
            metricsHandler.log(ApiCallMetric.GetUserUrl)
            return sessionHandler.userUrl()
        }

    /**
     * This is the same properties object that name and email are written into, captured once when
     * the object is built. Changes made through the name and email setters therefore show up here.
     * Reading it logs no metric.
     */
    override val properties: Properties = identificationHandler.userProperties

    /**
     * The new user is opened first and the metric is logged after it.
     */
    override fun clear() {
        sessionHandler.openNewUser(true)
        metricsHandler.log(ApiCallMetric.OpenNewUser)
    }

    /**
     * Adds and removes on this set act on the session handler's listener list. The observer reacts
     * only to additions, so only adding a listener logs a metric.
     */
    private val userListeners: MutableSetWrapper<User.Listener> =
        MutableSetWrapper<User.Listener>(
            list = ListWrapper(
                MutableListObserver(
                    list = sessionHandler.userListeners,
                    observer = createListObserver()
                )
            )
        )

    /**
     * Every read returns the same wrapper instance.
     */
    override val listeners: MutableSetWrapper<User.Listener>
        get() = userListeners

    private fun createListObserver(): MutableListObserver.Observer<User.Listener> {
        return object : MutableListObserver.Observer<User.Listener> {
            override fun onAdded(element: User.Listener) {
                metricsHandler.log(ApiCallMetric.AddUserListener)
            }
        }
    }
}
