/*
 * Reflection helpers that read, write and invoke members of any object by Field, field name or
 * method name. Name lookups go through the KClass findField extension, and FieldAccessHelper
 * prepares each field before it is read or written.
 */
package com.cyvazo.sdk.common.utils.extensions

import com.cyvazo.sdk.commmon.utils.FieldAccessHelper
import java.lang.reflect.Field
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
internal infix fun <T> Any.get(field: Field): T? {
    FieldAccessHelper.prepareForRead(field)
    // The cast to T is unchecked, so a wrong type fails only where the caller uses the value.
    return field.get(this) as T?
}

internal fun <T> Any.set(field: Field, value: T) {
    FieldAccessHelper.prepareForWrite(field)
    field.set(this, value)
}

internal infix fun Any.findField(name: String): Field {
    return this::class.findField(name)
}

internal fun <T> Any.set(fieldName: String, value: T) = set(findField(fieldName), value)

internal infix fun <T> Any.get(fieldName: String): T? = get(findField(fieldName))

internal val Any.simpleClassName: String
    get() = this::class.java.simpleName

@Suppress("UNCHECKED_CAST")
internal inline operator fun <T> Any.invoke(
    methodName: String,
    vararg paramsPairs: Pair<Any, KClass<*>>
): T? {
    val paramsTypes = paramsPairs.map { it.second.java }.toTypedArray()
    val paramsValues = paramsPairs.map { it.first }.toTypedArray()

    // Walk up the class hierarchy until a matching declared method is found
    var currentClass: Class<*>? = this::class.java
    // Each pass looks only at the current class's declared methods, private ones included, then
    // moves to its superclass; interfaces are never searched.
    do {
        try {
            val method = currentClass?.getDeclaredMethod(methodName, *paramsTypes)
            method?.isAccessible = true
            // Exceptions thrown by the target method escape wrapped in InvocationTargetException;
            // only NoSuchMethodException continues the search upward.
            return method?.invoke(this, *paramsValues) as? T
        } catch (e: NoSuchMethodException) {
            currentClass = currentClass?.superclass
        }
    } while (currentClass != null)

    throw NoSuchMethodException("Unable to invoke '${this::class.java.name}.$methodName(${paramsTypes.joinToString(", ") { it.name }})'")
}
