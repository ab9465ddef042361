/*
 * Wraps a TypedMap of named string properties for one scope, logging an API-call metric tagged
 * with the scope's metricString on every clear, get, put and remove. Public callers get the PUBLIC
 * scope with a fresh map, while internal code can hand in an existing map, which this object then
 * uses directly, so changes show up in that map. putString validates before storing and returns
 * this for chaining.
 */
package com.cyvazo.android.core.api.model

import com.cyvazo.PropertyValueRuleset
import com.cyvazo.PropertyNameRuleset
import com.cyvazo.sdk.common.utils.TypedMap
import com.cyvazo.sdk.common.utils.validation.extensions.validate
import com.cyvazo.sdk.metrics.Metrics
import com.cyvazo.sdk.metrics.model.ApiCallMetric

class Properties internal constructor(
    internal val type: Scope
) {

    /**
     * Each scope supplies the label logged with metrics, so event, user and public property calls
     * can be told apart.
     */
    internal enum class Scope(val metricString: String) {
        INTERNAL_EVENT("Event"),
        INTERNAL_USER("User"),
        PUBLIC("")
    }

    @Suppress("EXPERIMENTAL_FEATURE_USED")
    internal var map: TypedMap = TypedMap()
        /**
         * Only this class can replace the map; the internal constructor does so right after the
         * primary constructor has created an empty one.
         */
        private set

    constructor() : this(Scope.PUBLIC)

    @Suppress("EXPERIMENTAL_FEATURE_USED")
    internal constructor(internalMap: TypedMap, type: Scope) : this(type) {
        map = internalMap
    }

    /**
     * The metric is logged before clearing, even when the map is already empty.
     */
    fun clear() {
        Metrics.log(ApiCallMetric.ClearProperties(type.metricString))

        map.clear()
    }

    fun getString(
        name: String
    ): String? {
        // Every get is logged as valid, whether or not the name exists.
        Metrics.log(ApiCallMetric.GetProperty("String", type.metricString, true))

        @Suppress("UNCHECKED_CAST", "REDUNDANT_ELSE_IN_WHEN")
        return when (val result = map.getString(name)) {
            is TypedMap.Result.Success<*> -> result.value as String?
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun putString(
        name: String,
        value: String?
    ): Properties {
        // The name is checked against PropertyNameRuleset and the value against PropertyValueRuleset. If
        // either check fails, nothing is stored, but the metric is still logged with isValid
        // false.
        val isValid = validate(name to PropertyNameRuleset, value to PropertyValueRuleset)

        if (isValid) {
            map.putString(name, value)
        }

        Metrics.log(ApiCallMetric.PutProperty("String", type.metricString, isValid))

        return this
    }

    /**
     * Logged before removal, even when the name is absent.
     */
    fun remove(name: String) {
        Metrics.log(ApiCallMetric.RemoveProperty(type.metricString))

        map.remove(name)
    }
}
