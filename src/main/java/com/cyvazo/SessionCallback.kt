/*
 * Declares callbacks for a session's start, failure and finish.
 */
package com.cyvazo

interface SessionCallback {
    fun onStart()
    fun onError(error: Throwable)
    fun onFinish()
}
