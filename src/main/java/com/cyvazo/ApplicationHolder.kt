package com.cyvazo

import android.app.Application

/**
 * The application that the SDK was initialized with.
 */
internal object ApplicationHolder {
    fun getApplication(): Application = SmartlookManager.application
}
