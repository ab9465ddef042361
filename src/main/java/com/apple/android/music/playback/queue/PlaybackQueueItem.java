/*
 * Contract for one playable queue entry that can be parceled, externalized and prepared against a
 * store, data source, executor and handler. It exposes an indexed list of media assets, a current
 * index, content type and state, fills playback reports, and is told when it is released.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Parcelable;

import com.apple.android.music.playback.reporting.PlaybackReport;

import player.PlaybackDataSource;
import media.MediaAsset;

import java.io.Externalizable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public interface PlaybackQueueItem extends Parcelable, Externalizable {

    int getPlaybackId();

    void setPlaybackId(int id);

    boolean canPlay(int index);

    boolean isBuffering();

    int getCapacity();

    int getCurrentIndex();

    void setCurrentIndex(int index);

    int getState();

    int getContentType();

    MediaAsset getItem(int index);

    int size();

    void prepare(PlaybackQueueStore store, PlaybackDataSource dataSource, ExecutorService executor, Handler handler, PlaybackQueueItemListener listener);

    void fillReport(PlaybackReport item, int type);

    void onRelease(boolean delete);

    /**
     * BaseQueueItemProvider delivers these callbacks from handleMessage on the prepare handler's
     * looper thread, and only until onRelease clears the listener.
     */
    interface PlaybackQueueItemListener {
        void onPrepared(PlaybackQueueItem item);

        void onIndexChanged(PlaybackQueueItem item, int index);

        void onError(PlaybackQueueItem item, IOException e);

        void onFinished(PlaybackQueueItem item);
    }
}
