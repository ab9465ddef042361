package com.cyvazo.android.core.api.extension

import android.view.View
import com.cyvazo.ServiceLocator
import kotlin.reflect.KClass

val View.isSensitive: Boolean? get() = ServiceLocator.instance.touchTracker.isSensitive(this)

fun View.setSensitive(value: Boolean?) {
    ServiceLocator.instance.touchTracker.setSensitive(this, value)
}

/**
 * Passes the Java class, so a KClass and its Class reach the tracker as the same class object.
 */
val KClass<*>.isSensitive: Boolean? get() = ServiceLocator.instance.touchTracker.isSensitive(java)

fun KClass<*>.setSensitive(value: Boolean?) {
    ServiceLocator.instance.touchTracker.setSensitive(java, value)
}

/**
 * Null is passed through unchanged; the tracker decides what null means.
 */
val Class<*>.isSensitive: Boolean? get() = ServiceLocator.instance.touchTracker.isSensitive(this)

fun Class<*>.setSensitive(value: Boolean?) {
    ServiceLocator.instance.touchTracker.setSensitive(this, value)
}
