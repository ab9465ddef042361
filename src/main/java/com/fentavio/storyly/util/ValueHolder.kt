package com.fentavio.storyly.util

/** Holds one value, which may be null. */
internal class ValueHolder<T>(
    var value: T?
)
