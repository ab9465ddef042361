/*
 * A SensitivityHandler that keeps no state: every getter returns null and every setter ignores its
 * arguments, so no view or class is ever reported as marked.
 */
package com.cyvazo

import android.view.View

internal class EmptySensitivityHandler : SensitivityHandler {

    override fun getViewSensitivity(view: View): Boolean? {
        return null
    }

    override fun setViewSensitivity(view: View, isSensitive: Boolean?) {
        // noop
    }

    override fun <T : View> getClassSensitivity(clazz: Class<T>): Boolean? {
        return null
    }

    override fun <T : View> setClassSensitivity(clazz: Class<T>, isSensitive: Boolean?) {
        // noop
    }
}
