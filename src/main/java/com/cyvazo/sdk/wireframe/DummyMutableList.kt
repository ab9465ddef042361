/*
 * A MutableList that stays empty and drops every write. Mutators report no change, queries answer
 * as an empty list would, and anything that needs an element or an iterator throws
 * IllegalStateException.
 */
package com.cyvazo.sdk.wireframe

class DummyMutableList<E> : MutableList<E> {

    /**
     * Returning false tells callers that nothing was added, so size stays 0.
     */
    override fun add(element: E): Boolean {
        return false
    }

    /**
     * The insert is ignored silently, even for an index that would be out of range for an empty
     * list.
     */
    override fun add(index: Int, element: E) {
    }

    override fun addAll(elements: Collection<E>): Boolean {
        return false
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        return false
    }

    override fun clear() {
    }

    /**
     * This throws instead of returning an empty iterator, so walking the list by index iterator
     * fails rather than doing nothing.
     */
    override fun listIterator(): MutableListIterator<E> {
        throw IllegalStateException("DummyMutableList does not support listIterator()")
    }

    override fun listIterator(index: Int): MutableListIterator<E> {
        throw IllegalStateException("DummyMutableList does not support listIterator(Int)")
    }

    override fun removeAt(index: Int): E {
        throw IllegalStateException("DummyMutableList does not support removeAt(Int)")
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> {
        throw IllegalStateException("DummyMutableList does not support subList(Int, Int)")
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        return false
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        return false
    }

    override fun set(index: Int, element: E): E {
        throw IllegalStateException("DummyMutableList does not support set(Int, E)")
    }

    override fun remove(element: E): Boolean {
        return false
    }

    /**
     * Agrees with size 0 and with contains and indexOf finding nothing.
     */
    override fun isEmpty(): Boolean {
        return true
    }

    /**
     * A for loop over this list throws here rather than running zero times.
     */
    override fun iterator(): MutableIterator<E> {
        throw IllegalStateException("DummyMutableList does not support iterator()")
    }

    override fun indexOf(element: E): Int {
        return -1
    }

    /**
     * Every index throws IllegalStateException, not IndexOutOfBoundsException.
     */
    override fun get(index: Int): E {
        throw IllegalStateException("DummyMutableList does not support get()")
    }

    override fun lastIndexOf(element: E): Int {
        return -1
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return false
    }

    override fun contains(element: E): Boolean {
        return false
    }

    override val size: Int
        get() = 0

}
