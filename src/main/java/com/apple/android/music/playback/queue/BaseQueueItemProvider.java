/*
 * Shared base for queue items that load their media on a background executor and report progress
 * through a Handler on the caller's looper. prepare stores the store, data source, executor and
 * listener, then submits LoadTask, which runs the subclass's loadItems. Results come back as
 * Handler messages (1 finished, 2 error, 3 prepared, 4 index changed), and handleMessage turns
 * them into listener callbacks on the looper thread. The base state (ids, capacity, index, state
 * and three text fields) is written and read in one fixed order by both Parcel and Externalizable.
 * fillReport maps asset types and content type into report codes.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import com.apple.android.music.playback.reporting.PlaybackReport;

import player.PlaybackDataSource;
import media.MediaAsset;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutorService;

public abstract class BaseQueueItemProvider implements Handler.Callback, PlaybackQueueItem {

    private static final long serialVersionUID = 4L;

    private static final String TAG = "b";

    /**
     * Starts at -1 until setPlaybackId is called.
     */
    protected int playbackId;
    /**
     * Set to -1 by the default constructor; subclasses and builders may overwrite it.
     */
    protected int capacity;
    protected int currentIndex;
    /**
     * Starts at -1, and this class never changes it apart from restoring it from a Parcel or
     * stream.
     */
    protected int state;
    protected String contentTitle;
    protected String artistName;
    protected String genre;
    protected PlaybackQueueStore store;
    protected PlaybackDataSource dataSource;
    /**
     * Created in prepare on the caller's looper with this object as its callback, so every message
     * sent here reaches handleMessage on that thread.
     */
    protected Handler handler;
    protected ExecutorService executor;
    protected PlaybackQueueItemListener listener;

    protected BaseQueueItemProvider() {
        this(-1);
    }

    protected BaseQueueItemProvider(int capacity) {
        this.capacity = capacity;
        currentIndex = 0;
        state = -1;
        playbackId = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value.
     */
    protected BaseQueueItemProvider(Parcel source) {
        playbackId = source.readInt();
        capacity = source.readInt();
        currentIndex = source.readInt();
        state = source.readInt();
        contentTitle = source.readString();
        artistName = source.readString();
        genre = source.readString();
    }

    @Override
    public int getPlaybackId() {
        return playbackId;
    }

    @Override
    public final void setPlaybackId(int id) {
        playbackId = id;
    }

    @Override
    public boolean canPlay(int index) {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Message codes: 1 finished, 2 error (obj must hold an IOException), 3 prepared, 4 index
     * changed (new index in arg1). Known codes return true even when the listener has been cleared
     * by onRelease, so late messages are simply dropped.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
            case 4:
                if (listener != null) {
                    listener.onIndexChanged(this, msg.arg1);
                }

                return true;
            case 3:
                if (listener != null) {
                    listener.onPrepared(this);
                }

                return true;
            case 2:
                if (listener != null) {
                    listener.onError(this, (IOException) msg.obj);
                }

                return true;
            case 1:
                if (listener != null) {
                    listener.onFinished(this);
                }

                return true;
        }
    }

    /**
     * Every field is assigned before LoadTask is submitted, because loadItems reads the store,
     * data source, handler and executor on the executor thread. Only the looper of the given
     * handler is used.
     */
    @Override
    public void prepare(PlaybackQueueStore store, PlaybackDataSource dataSource, ExecutorService executor, Handler handler, PlaybackQueueItemListener listener) {
        this.store = store;
        this.dataSource = dataSource;
        this.handler = new Handler(handler.getLooper(), this);
        this.listener = listener;
        this.executor = executor;
        this.executor.submit(new LoadTask());
    }

    /**
     * Same field order as writeExternal and the Parcel constructor.
     */
    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        playbackId = objectInput.readInt();
        capacity = objectInput.readInt();
        currentIndex = objectInput.readInt();
        state = objectInput.readInt();
        this.contentTitle = (String) objectInput.readObject();
        this.artistName = (String) objectInput.readObject();
        this.genre = (String) objectInput.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(playbackId);
        objectOutput.writeInt(capacity);
        objectOutput.writeInt(currentIndex);
        objectOutput.writeInt(state);
        objectOutput.writeObject(contentTitle);
        objectOutput.writeObject(artistName);
        objectOutput.writeObject(genre);

    }

    /**
     * Clearing the listener makes handleMessage ignore any messages still queued.
     */
    @Override
    public void onRelease(boolean delete) {
        listener = null;
    }

    /**
     * Fills the report only when getItem returns an asset for the given index; otherwise the
     * report is left untouched.
     */
    @Override
    public void fillReport(PlaybackReport report, int type) {
        MediaAsset item = getItem(type);
        if (item != null) {
            report.setContentTitle(contentTitle);
            report.setDuration(item.getDuration());
            report.setArtistName(artistName);

            int contentType = getContentType();
            report.setGenre(genre);

            // Only assets with protection type 1 get an item id, and that id must parse as a long
            // or parseLong throws NumberFormatException.
            if (item.getProtectionType() == 1) {
                report.setItemId(Long.parseLong(item.getItemId()));
            }
            // The repeat-mode field of the report is taken from the content type, not from a queue
            // repeat setting.
            report.setRepeatMode(toReportRepeatMode(contentType));
            report.setMediaType(toReportMediaType(item.getType()));
            report.setFlags(toReportFlag(item.getType()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playbackId);
        dest.writeInt(capacity);
        dest.writeInt(currentIndex);
        dest.writeInt(state);
        dest.writeString(contentTitle);
        dest.writeString(artistName);
        dest.writeString(genre);
    }

    /**
     * Swaps 1 and 3 and keeps 0, 2 and 4; any other value becomes 0. Example: 1 maps to 3, and 7
     * maps to 0.
     */
    private static int toReportRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 4;
        }
        return 0;
    }

    /**
     * Types 3 and 4 map to 10 and 11, types 5 and 6 both map to 8, and every other type maps to 1.
     */
    private static int toReportMediaType(int mediaType) {
        switch (mediaType) {
            case 3:
                return 10;
            case 4:
                return 11;
            case 5:
            case 6:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Returns 1 for types 2, 3, 4, 6 and 7, and 0 for type 5 and any other type.
     */
    private static int toReportFlag(int mediaType) {
        switch (mediaType) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                return 1;
            case 5:
            default:
                return 0;
        }
    }

    /**
     * Runs on the executor. A thrown IOException is posted as message 2; on success the
     * implementation posts its own completion message.
     */
    protected abstract void loadItems() throws IOException;

    /**
     * Only IOException is caught, so an unchecked exception from loadItems never reaches the
     * listener.
     */
    protected final class LoadTask implements Runnable {
        @Override
        public void run() {
            try {
                loadItems();
            } catch (IOException e) {
                // Message 2 carries the exception in obj, which handleMessage casts back to
                // IOException.
                handler.obtainMessage(2, e).sendToTarget();
            }
        }
    }
}
