package com.cyvazo.sdk.common.utils.set

/**
 * A set over a list: an element already in the list is not added again.
 */
internal class ListWrapper<E>(private val list: MutableList<E>) : MutableSet<E>, MutableCollection<E> by list {

    override fun add(element: E): Boolean = if (list.contains(element)) false else list.add(element)

    override fun addAll(elements: Collection<E>): Boolean = elements.map { add(it) }.any { it }

    override fun iterator(): MutableIterator<E> = list.iterator()
}
