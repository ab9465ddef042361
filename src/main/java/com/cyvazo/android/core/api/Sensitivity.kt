/*
 * Forwards sensitivity queries and updates to the sensitivity handler, either for a whole View
 * class or for one View instance. The nullable Boolean passes through unchanged in both
 * directions, and the generic bound only limits arguments to View types.
 */
package com.cyvazo.android.core.api

import android.view.View
import com.cyvazo.SensitivityHandler

@Suppress("unused")
class Sensitivity internal constructor(private val api: SensitivityHandler) {
    fun <T : View> getViewClassSensitivity(clazz: Class<T>): Boolean? {
        return api.getClassSensitivity(clazz)
    }

    fun <T : View> getViewInstanceSensitivity(view: T): Boolean? {
        return api.getViewSensitivity(view)
    }

    fun <T : View> setViewClassSensitivity(clazz: Class<T>, isSensitive: Boolean?) {
        api.setClassSensitivity(clazz, isSensitive)
    }

    fun <T : View> setViewInstanceSensitivity(view: T, isSensitive: Boolean?) {
        api.setViewSensitivity(view, isSensitive)
    }
}
