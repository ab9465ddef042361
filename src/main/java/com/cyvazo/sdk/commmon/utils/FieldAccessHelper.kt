/*
 * Gives four names to one step: each method sets isAccessible to true on the field, so later
 * reflective reads or writes skip Java's access checks.
 */
package com.cyvazo.sdk.commmon.utils

import java.lang.reflect.Field

/**
 * Opens a field for reflective reads and writes.
 */
internal object FieldAccessHelper {
    fun prepareForRead(field: Field) {
        field.isAccessible = true
    }

    fun prepareForWrite(field: Field) {
        field.isAccessible = true
    }

    fun makeAccessible(field: Field) {
        field.isAccessible = true
    }

    fun makeWritable(field: Field) {
        field.isAccessible = true
    }
}
