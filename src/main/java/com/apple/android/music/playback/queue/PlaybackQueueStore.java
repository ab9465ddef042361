/*
 * Contract for the queue store that tracks the ordered queue, position, shuffle and repeat modes
 * and queue entries, and notifies listeners. It exposes an SQLite database.
 * CatalogPlaybackQueueItemProvider passes the store to QueueCache and uses it when deleting cached
 * rows on release.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.reporting.PlaybackReport;

import media.QueueEntry;

import java.util.List;

public interface PlaybackQueueStore {

    void load();

    int indexOf(long itemId);

    boolean hasNext();

    void updateItem(PlaybackQueueItem item, int state);

    int getNextIndex(int index);

    int indexOfId(long itemId);

    void insertItem(long itemId, long contentId, int position);

    int getShuffleMode();

    void setRepeatMode(int repeatMode);

    void release();

    /**
     * Gives direct access to the backing SQLite database that the store itself holds.
     */
    SQLiteDatabase getDatabase();

    void setShuffleMode(int shuffleMode);

    int getLength();

    long getItemId(int index);

    void setPosition(int position);

    boolean isValidIndex(int index);

    void removeItem(long id);

    QueueEntry getEntry(int index);

    List<QueueEntry> getEntries();

    void removeListener(PlaybackQueueStoreListener listener);

    int getRepeatMode();

    void moveItem(int currentIndex, int newIndex);

    int getRepeatIndex(int index);

    int getPosition();

    int getShuffledIndex(int index);

    int getPreviousIndex(int index);

    int getCount();

    boolean isShuffled();

    void addListener(PlaybackQueueStoreListener listener);

    void fillReport(PlaybackReport item, int type);

    /**
     * Registered through addListener and removed through removeListener. The callbacks cover
     * opening, item and entry changes, errors, mode changes and position changes.
     */
    interface PlaybackQueueStoreListener {
        void onOpened(PlaybackQueueStore store);

        void onItemsChanged(PlaybackQueueStore store, int changeType, int start, int count);

        void onItemError(PlaybackQueueStore store, PlaybackQueueItem item, Exception e);

        void onStoreError(PlaybackQueueStore store, Exception e);

        void onRepeatModeChanged(PlaybackQueueStore store, int repeatMode);

        void onShuffleChanged(PlaybackQueueStore store, int shuffleMode);

        void onPositionChanged(PlaybackQueueStore store, int position);

        void onEntryAdded(PlaybackQueueStore store, QueueEntry insertedEntry);

        void onEntryRemoved(PlaybackQueueStore store, int position);
    }
}
