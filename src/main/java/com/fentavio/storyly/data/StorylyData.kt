package com.fentavio.storyly.data

/** The story groups that were loaded for a list. */
internal class StorylyData(
    val storyGroups: List<StoryGroup>
)
