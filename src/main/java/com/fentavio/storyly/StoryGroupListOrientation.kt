package com.fentavio.storyly

/** The direction in which a story group list lays out its groups. */
enum class StoryGroupListOrientation {
    Horizontal,
    Vertical
}
