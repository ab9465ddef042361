/*
 * Reads and writes static fields by name via reflection: findField climbs the superclass chain,
 * then getStatic and setStatic pass the field to FieldAccessHelper before calling get or set with
 * a null receiver.
 */
package com.cyvazo.sdk.common.utils.extensions

import com.cyvazo.sdk.commmon.utils.FieldAccessHelper
import java.lang.reflect.Field
import kotlin.reflect.KClass

// Searches the class and then its superclasses for a declared field with the given name.
internal fun KClass<*>.findField(name: String): Field {
    var kClass: Class<*> = java
    while (true) {
        try {
            return kClass.getDeclaredField(name)
        } catch (e: NoSuchFieldException) {
            // Once the chain passes Object, superclass is null and the error names the starting
            // class.
            kClass = kClass.superclass ?: throw NoSuchFieldException("Property '${java.name}.$name' not found")
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> KClass<*>.getStatic(fieldName: String): T? {
    val field = findField(fieldName)
    FieldAccessHelper.makeAccessible(field)
    return field.get(null) as T?
}

@Throws(IllegalAccessException::class, NoSuchFieldException::class)
internal fun <T> KClass<*>.setStatic(fieldName: String, value: T) {
    val field = findField(fieldName)
    FieldAccessHelper.makeWritable(field)
    field.set(null, value)
}
