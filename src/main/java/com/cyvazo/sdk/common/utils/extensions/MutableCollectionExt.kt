/*
 * Lets += and -= take nullable elements, lists or arrays, doing nothing when the argument is null.
 */
package com.cyvazo.sdk.common.utils.extensions

internal operator fun <E> MutableCollection<E>.plusAssign(element: E?) {
    element ?: return
    add(element)
}

internal operator fun <E> MutableCollection<E>.minusAssign(element: E?) {
    element ?: return
    // Removes a single matching instance.
    remove(element)
}

internal operator fun <E> MutableCollection<E>.plusAssign(list: List<E>?) {
    list ?: return
    addAll(list)
}

internal operator fun <E> MutableCollection<E>.plusAssign(array: Array<E>?) {
    array ?: return
    addAll(array)
}
