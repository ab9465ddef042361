package com.fentavio.storyly.storylylist

import com.fentavio.storyly.StoryGroupListOrientation

/** What a story group list uses when neither the config nor the style says. */
internal object StoryGroupListDefaults {
    val DefaultOrientation = StoryGroupListOrientation.Horizontal
}
