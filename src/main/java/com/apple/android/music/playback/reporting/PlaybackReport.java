package com.apple.android.music.playback.reporting;

/**
 * The playback report that queue items fill in.
 */
public class PlaybackReport {
}
