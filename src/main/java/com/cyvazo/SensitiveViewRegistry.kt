/*
 * Holds a class-keyed registry of sensitivity flags and, on construction, marks EditText and
 * WebView as sensitive.
 */
package com.cyvazo

import android.webkit.WebView
import android.widget.EditText

internal class SensitiveViewRegistry {

    val sensitiveTypes = ClassKeyedRegistry<Boolean>()

    init {
        sensitiveTypes.put(EditText::class.java, true)
        sensitiveTypes.put(WebView::class.java, true)
    }

    companion object
}
