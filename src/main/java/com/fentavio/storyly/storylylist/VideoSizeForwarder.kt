/*
 * Acts as a two-argument function that takes a story group and a new video size. It looks up the
 * group's listener in the recycler view and forwards the size, and does nothing when no listener
 * is found.
 */
package com.fentavio.storyly.storylylist

import com.fentavio.storyly.data.StoryGroup
import com.fentavio.storyly.exoplayer2.common.video.VideoSize

internal class VideoSizeForwarder(
    val recyclerView: StorylyListRecyclerView
) : Function2<StoryGroup, VideoSize, Unit> {
    override fun invoke(group: StoryGroup, videoSize: VideoSize) {
        StorylyListRecyclerView
            .findVideoSizeListener(
                recyclerView,
                group
            )?.onVideoSizeChanged(videoSize)
    }
}
