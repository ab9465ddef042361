package com.fentavio.storyly.storylylist

import android.content.Context
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.storyly.data.StoryGroup
import com.fentavio.storyly.exoplayer2.common.video.VideoSize

/** The list that shows story groups; an item view that plays a group's video listens for its size. */
internal class StorylyListRecyclerView(context: Context) : RecyclerView(context) {
    interface VideoSizeListener {
        val storyGroup: StoryGroup?

        fun onVideoSizeChanged(videoSize: VideoSize)
    }

    companion object {
        /** The item view on screen that shows the group, if it listens for video sizes. */
        fun findVideoSizeListener(recyclerView: StorylyListRecyclerView, group: StoryGroup): VideoSizeListener? =
            recyclerView.children.filterIsInstance<VideoSizeListener>().firstOrNull { it.storyGroup == group }
    }
}
