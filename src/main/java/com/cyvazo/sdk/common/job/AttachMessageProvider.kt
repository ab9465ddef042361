/*
 * Function object returning a fixed log message, shared through one instance, passed to the logger
 * by JobManager.attach.
 */
package com.cyvazo.sdk.common.job

internal class AttachMessageProvider : () -> String {

    override fun invoke(): String =
        "attach(): JobManager attached."

    companion object {
        val instance = AttachMessageProvider()
    }
}
