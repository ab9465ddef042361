/*
 * IOException for a network that cannot be reached; CatalogPlaybackQueueItemProvider throws it
 * before any catalog request is made.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

public final class NetworkUnreachableException extends IOException {
    public NetworkUnreachableException() {
    }

    public NetworkUnreachableException(String message) {
        super(message);
    }
}
