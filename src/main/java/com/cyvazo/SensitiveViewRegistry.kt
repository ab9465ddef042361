package com.cyvazo

import android.webkit.WebView
import android.widget.EditText

class SensitiveViewRegistry {

    val sensitiveTypes = ClassKeyedRegistry<Boolean>()

    /**
     * Every registry starts with EditText and WebView marked sensitive.
     */
    init {
        sensitiveTypes[EditText::class.java] = true
        sensitiveTypes[WebView::class.java] = true
    }

    companion object
}
