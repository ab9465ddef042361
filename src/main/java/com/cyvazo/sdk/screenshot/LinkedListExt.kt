package com.cyvazo.sdk.screenshot

import java.util.LinkedList

// Removes and returns the first element matching the predicate
internal fun <E> LinkedList<E>.findFirst(predicate: (E) -> Boolean): E? = iterator().findAndRemove(predicate)

// Removes and returns the last element matching the predicate
internal fun <E> LinkedList<E>.findLast(predicate: (E) -> Boolean): E? = descendingIterator().findAndRemove(predicate)
