/*
 * Wraps a list so that adding or removing through add, addAll, remove, removeAt or clear tells the
 * observer after the list has changed. Every other member goes straight to the wrapped list.
 */
package com.cyvazo.sdk.common.utils

/**
 * A view over [list] that tells [observer] about each element added or removed through it.
 */
internal class MutableListObserver<E>(
    private val list: MutableList<E>,
    private val observer: Observer<E>
) : MutableList<E> by list {

    /**
     * Both callbacks do nothing by default, so an observer overrides only the ones it needs.
     */
    interface Observer<E> {
        fun onAdded(element: E) {}
        fun onRemoved(element: E) {}
    }

    override fun add(element: E): Boolean = list.add(element).also { if (it) observer.onAdded(element) }

    override fun add(index: Int, element: E) {
        list.add(index, element)
        observer.onAdded(element)
    }

    /**
     * Goes through add one element at a time so each is reported. It returns true for any
     * non-empty input.
     */
    override fun addAll(elements: Collection<E>): Boolean {
        elements.forEach { add(it) }
        return elements.isNotEmpty()
    }

    override fun remove(element: E): Boolean = list.remove(element).also { if (it) observer.onRemoved(element) }

    override fun removeAt(index: Int): E = list.removeAt(index).also { observer.onRemoved(it) }

    override fun clear() {
        // The elements are copied first so the observer can be told of each one after the list is
        // already empty.
        val removed = ArrayList(list)
        list.clear()
        removed.forEach { observer.onRemoved(it) }
    }
}
