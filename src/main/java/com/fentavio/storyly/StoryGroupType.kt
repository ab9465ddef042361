package com.fentavio.storyly

/** The kind of a story group; customName is how the group's JSON names its type. */
enum class StoryGroupType(val customName: String) {
    AUTOMATED_SHOPPABLE("automated_shoppable")
}
