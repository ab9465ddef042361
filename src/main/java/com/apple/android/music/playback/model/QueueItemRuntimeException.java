/*
 * Unchecked exception tied to a queue item and its position; its error code is always 2.
 */
package com.apple.android.music.playback.model;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

public final class QueueItemRuntimeException extends RuntimeException {

    private final PlaybackQueueItem queueItem;
    private final int position;

    public QueueItemRuntimeException(PlaybackQueueItem queueItem, int position) {
        this.queueItem = queueItem;
        this.position = position;
    }

    /**
     * MediaPlayerException returns this value when its category is 3 and this exception is the
     * cause.
     */
    public int getErrorCode() {
        return 2;
    }
}
