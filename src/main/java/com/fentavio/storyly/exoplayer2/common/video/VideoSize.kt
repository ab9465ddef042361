package com.fentavio.storyly.exoplayer2.common.video

/** The video size of the media player that this SDK bundles (ExoPlayer, served). */
typealias VideoSize = com.google.android.exoplayer2.video.VideoSize
