package com.cyvazo.sdk.interactions

import android.app.Application
import com.cyvazo.sdk.interactions.model.Interaction
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass

/**
 * The user's interactions with the application's screens: the kinds that are recorded (set from
 * the tracking preferences) and the application they are taken from. Taking them from the windows
 * belongs to the capture part of the SDK.
 */
internal object Interactions {

    val allowedInteractions: MutableSet<KClass<out Interaction>> = CopyOnWriteArraySet()

    var application: Application? = null
        private set

    fun attach(application: Application) {
        this.application = application
    }
}
