package com.fentavio.storyly.data

/** One story of a story group. */
internal class Story(
    var hasProducts: Boolean = false
)
