/*
 * Removes and returns the first match from the iterator's current position onward, or null if none
 * match.
 */
package com.cyvazo.sdk.screenshot

internal fun <E> MutableIterator<E>.findAndRemove(predicate: (E) -> Boolean): E? {
    while (hasNext()) {
        next().let {
            if (predicate(it)) {
                remove()
                return it
            }
        }
    }

    return null
}
