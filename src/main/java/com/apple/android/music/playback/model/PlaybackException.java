/*
 * General checked exception for playback errors that carries only a message.
 */
package com.apple.android.music.playback.model;

public class PlaybackException extends Exception {
    public PlaybackException(String message) {
        super(message);
    }
}
