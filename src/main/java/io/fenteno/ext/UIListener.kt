/*
 * Receives views and alerts to show, and supplies the Activity to use.
 */
package io.fenteno.ext

import android.app.Activity
import android.view.View

interface UIListener {
    fun onView(view: View?, type: PLYUIViewType?)
    fun onAlert(alert: PLYAlertMessage?)
    fun getActivity(): Activity?
}
