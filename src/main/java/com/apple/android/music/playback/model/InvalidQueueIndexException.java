/*
 * IOException that reports an invalid playback queue index, with the index included in the
 * message.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

public final class InvalidQueueIndexException extends IOException {
    public InvalidQueueIndexException(int index) {
        super("The playback queue item at index " + index + " is invalid");
    }
}
