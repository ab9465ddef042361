/*
 * IOException for playback I/O failures that carries no message and no cause.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

public class PlaybackIoException extends IOException {
    public PlaybackIoException() {
        super();
    }
}
