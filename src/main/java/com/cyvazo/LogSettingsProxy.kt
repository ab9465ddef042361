/*
 * Exposes the global Logger's log settings through the LogConfiguration interface, so reads and
 * writes go straight to shared Logger state.
 */
package com.cyvazo

import com.cyvazo.sdk.common.logger.Logger
import com.cyvazo.sdk.common.utils.set.MutableSetWrapper
import com.cyvazo.sdk.common.utils.set.WeakReferenceWrapper
import com.cyvazo.sdk.log.LogListener

class LogSettingsProxy : LogConfiguration {

    /**
     * Built once per proxy around Logger.listeners, so listener changes go through to the shared
     * Logger set through the wrappers.
     */
    private val listenerSet = MutableSetWrapper(WeakReferenceWrapper(Logger.listeners))

    override var logInterval: Long
        get() = Logger.allowedLogAspects
        set(value) {
            Logger.allowedLogAspects = value
        }

    override val logListeners: MutableSetWrapper<LogListener>
        get() = listenerSet

}
