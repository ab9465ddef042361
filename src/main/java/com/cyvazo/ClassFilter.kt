package com.cyvazo

/**
 * Classes left out of tracking: getExcludedView is the set to add to, getExcluded the set to read.
 */
internal interface ClassFilter<T> {
    fun getExcludedView(): MutableSet<T>
    fun getExcluded(): Set<T>
}
