package com.cyvazo

import android.view.View

/**
 * Sensitivity of views and view classes: a sensitive view is hidden in recordings. Null means not
 * set.
 */
internal interface SensitivityHandler {
    fun getViewSensitivity(view: View): Boolean?
    fun setViewSensitivity(view: View, isSensitive: Boolean?)
    fun <T : View> getClassSensitivity(clazz: Class<T>): Boolean?
    fun <T : View> setClassSensitivity(clazz: Class<T>, isSensitive: Boolean?)
}
