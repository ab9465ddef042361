package com.cyvazo.sdk.common.utils.set

/**
 * The set handed to the SDK's users for their listeners; it writes through to [list].
 */
class MutableSetWrapper<E> internal constructor(private val list: MutableSet<E>) : MutableSet<E> by list {
    override fun toString(): String = list.toString()
}
