package com.cyvazo

import android.view.View
import java.util.WeakHashMap

/**
 * Sensitivity set on single views, kept while the views live.
 */
internal object ViewSensitivity {
    private val sensitivities = WeakHashMap<View, Boolean>()

    fun getViewSensitivity(view: View): Boolean? = synchronized(sensitivities) { sensitivities[view] }

    fun setViewSensitivity(view: View, isSensitive: Boolean?) {
        synchronized(sensitivities) {
            if (isSensitive == null) sensitivities.remove(view) else sensitivities[view] = isSensitive
        }
    }
}
