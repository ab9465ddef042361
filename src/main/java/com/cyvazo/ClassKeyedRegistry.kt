package com.cyvazo

/**
 * Entries are kept with subclasses before their superclasses, so get returns the most specific
 * registration assignable from the class.
 */
internal class ClassKeyedRegistry<out H : Any> {

    private val entries = mutableListOf<Pair<Class<*>, @UnsafeVariance H>>()

    fun put(clazz: Class<*>, value: @UnsafeVariance H) {
        entries.forEachIndexed { index, (entryClass, entryValue) ->
            when {
                // Class is equal to another one already in the registry
                entryClass == clazz -> {
                    entries[index] = clazz to value
                    return
                }
                // Superclass of this one already in the registry, put at this index
                entryClass.isAssignableFrom(clazz) -> {
                    // Inserting ahead of the superclass makes the subclass match first in get.
                    entries.add(index, clazz to value)
                    return
                }
                // No need to handle a subclass of this one - priority is set in fetches
            }
        }
        // No highly related registrations currently exist
        entries.add(clazz to value)
    }

    fun get(clazz: Class<*>): H? {
        entries.forEach { (entryClass, entryValue) ->
            if (entryClass.isAssignableFrom(clazz)) {
                return entryValue
            }
        }
        return null
    }

    fun remove(clazz: Class<*>) {
        entries.removeAll { it.first == clazz }
    }
}
