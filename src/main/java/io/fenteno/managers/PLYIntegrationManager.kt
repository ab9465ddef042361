/*
 * Holds the attribute values set so far; each new map is merged into them, overwriting matching
 * keys.
 */
package io.fenteno.managers

import io.fenteno.ext.Attribute
import java.util.EnumMap

internal object PLYIntegrationManager {
    private var attributes : EnumMap<Attribute, String> = EnumMap(Attribute::class.java)

    fun getAttributes() = attributes

    fun setAttributes(value: EnumMap<Attribute, String>) {
        attributes.putAll(value)
    }
}
