/*
 * Restarts the session when the device clock is set. On a time-change broadcast with a session in
 * progress, the current session is closed with reason TIME_CHANGED, and a new one is started from
 * the close callback.
 */
package com.cyvazo.android.core.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvazo.SessionEndReason
import com.cyvazo.SessionHandler
import com.cyvazo.ServiceLocator

class TimeChangeBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if ((intent.action == Intent.ACTION_TIME_CHANGED) && getSessionController().hasActiveSession()) {
            getSessionController().closeSession(SessionEndReason.TIME_CHANGED) {
                // Starting inside the completion callback means the new session begins only after
                // the old one has finished closing.
                getSessionController().startSession(false)
            }
        }
    }

    private fun getSessionController(): SessionHandler {
        return ServiceLocator.sessionRecorder
    }

}
