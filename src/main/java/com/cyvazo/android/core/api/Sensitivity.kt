package com.cyvazo.android.core.api

import android.view.View
import com.cyvazo.SensitivityHandler

@Suppress("unused")
class Sensitivity internal constructor(private val api: SensitivityHandler) {
    /**
     * Null results and null arguments pass straight through; class-level and instance-level
     * settings go through separate calls.
     */
    fun <T : View> getViewClassSensitivity(clazz: Class<T>): Boolean? {
        return api.getViewClassSensitivity(clazz)
    }

    fun <T : View> getViewInstanceSensitivity(view: T): Boolean? {
        return api.getViewInstanceSensitivity(view)
    }

    fun <T : View> setViewClassSensitivity(clazz: Class<T>, isSensitive: Boolean?) {
        api.setViewClassSensitivity(clazz, isSensitive)
    }

    fun <T : View> setViewInstanceSensitivity(view: T, isSensitive: Boolean?) {
        api.setViewInstanceSensitivity(view, isSensitive)
    }
}
