/*
 * Exposes sensitivity flags as extensions on single views and on whole view classes. Every read
 * and write is delegated to the touch tracker held by ServiceLocator, and the KClass forms simply
 * go through their Java class.
 */
package com.cyvazo.android.core.api.extension

import android.view.View
import com.cyvazo.ServiceLocator
import kotlin.reflect.KClass

val View.isSensitive: Boolean? get() = ServiceLocator.touchTracker.getViewSensitivity(this)

fun View.setSensitive(value: Boolean?) {
    ServiceLocator.touchTracker.setViewSensitivity(this, value)
}

val KClass<*>.isSensitive: Boolean? get() = java.isSensitive

fun KClass<*>.setSensitive(value: Boolean?) {
    java.setSensitive(value)
}

@Suppress("UNCHECKED_CAST")
val Class<*>.isSensitive: Boolean? get() = ServiceLocator.touchTracker.getClassSensitivity(this as Class<View>)

@Suppress("UNCHECKED_CAST")
fun Class<*>.setSensitive(value: Boolean?) {
    ServiceLocator.touchTracker.setClassSensitivity(this as Class<View>, value)
}
