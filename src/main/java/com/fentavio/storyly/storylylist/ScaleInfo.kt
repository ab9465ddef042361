package com.fentavio.storyly.storylylist

/** The factor by which a style's sizes are scaled to the list. */
internal class ScaleInfo(
    val scale: Float
)
