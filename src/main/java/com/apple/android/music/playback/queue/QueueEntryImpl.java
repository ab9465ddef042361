/*
 * Immutable QueueEntry that pairs a media asset with a long timestamp; both are fixed at
 * construction and returned unchanged by the getters.
 */
package com.apple.android.music.playback.queue;

import media.MediaAsset;
import media.QueueEntry;

final class QueueEntryImpl implements QueueEntry {

    private final long timestamp;
    private final MediaAsset item;

    QueueEntryImpl(MediaAsset item, long timestamp) {
        this.item = item;
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public MediaAsset getItem() {
        return item;
    }
}
