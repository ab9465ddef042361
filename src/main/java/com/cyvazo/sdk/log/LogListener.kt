/*
 * Callback that takes an aspect flag, tag, message and optional error text.
 */
package com.cyvazo.sdk.log

interface LogListener {
    fun onLog(aspect: Long, tag: String, message: String, errorMessage: String?)
}
