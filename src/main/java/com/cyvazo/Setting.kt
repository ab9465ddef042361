package com.cyvazo

/**
 * A value set by the server and kept in storage: value is what was set or loaded, state falls back
 * to the default. Setting a value persists it; null deletes it.
 */
internal abstract class Setting<T>(val defaultValue: T) : StateContainer<Any, T> {

    var value: T? = null
        get() = field ?: load()
        set(value) {
            field = value
            persist(value)
        }

    abstract fun persist(value: T?)

    abstract fun load(): T?

    override fun getState(): T = value ?: defaultValue

    fun reset() {
        value = null
    }
}
