package com.fentavio.storyly

/** The size at which story groups are drawn in the list. */
enum class StoryGroupSize {
    Small
}
