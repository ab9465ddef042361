/*
 * Queue item whose tracks come from a catalog request built from one or more item ids, with a
 * local cache of the results. loadItems first asks QueueCache for a cursor. If the cursor is
 * empty, it fetches the ids over HTTPS, parses the response into CatalogItem lists and keeps them
 * in memory. A RefreshTask then saves those lists through QueueCache and swaps in a cursor.
 * getItem and size read whichever source is present, preferring the cursor, and they synchronize
 * on this because the swap happens on another thread. State survives through Parcel and
 * Externalizable, and Builder creates new instances.
 */
package com.apple.android.music.playback.queue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.model.NetworkUnreachableException;
import com.apple.android.music.playback.reporting.PlaybackReport;

import catalog.ResponseParser;
import catalog.StoreFrontProvider;
import media.CatalogItem;
import media.CatalogResponse;
import media.CursorItemMapper;
import media.MediaAsset;
import cache.QueueCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CatalogPlaybackQueueItemProvider extends BaseQueueItemProvider {

    /**
     * Required by Parcelable; it rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CatalogPlaybackQueueItemProvider> CREATOR = new Parcelable.Creator<CatalogPlaybackQueueItemProvider>() {
        @Override
        public CatalogPlaybackQueueItemProvider createFromParcel(Parcel source) {
            return new CatalogPlaybackQueueItemProvider(source);
        }

        @Override
        public CatalogPlaybackQueueItemProvider[] newArray(int size) {
            return new CatalogPlaybackQueueItemProvider[size];
        }
    };
    private static final long serialVersionUID = 1L;
    private static final Uri BASE_URI = Uri.parse("https://api.music.apple.com/v1/catalog/");
    /**
     * Sent as the comma-joined ids query parameter; loadItems rejects a null or empty array.
     */
    private String[] itemIds;
    /**
     * Chooses between the songs and music-videos path segments, and only applies when
     * collectionType is 0.
     */
    private int mediaType = 0;
    /**
     * 0 selects individual songs or videos, 1 albums, and 2 playlists.
     */
    private int collectionType = 0;
    /**
     * Written by the loader thread and read from fillReport and getContentType, so these two
     * fields are volatile.
     */
    private volatile int contentType = 0;
    private volatile String contentId = null;
    /**
     * At most one source is used at a time: the cursor wins in getItem and size, and
     * refreshFromCache sets items to null once it installs a cursor.
     */
    private volatile Cursor cursor;
    private volatile List<CatalogItem> items;

    public CatalogPlaybackQueueItemProvider() {

    }

    /**
     * Reads the base fields first, then the array length, the ids, the collection type and the
     * media type, mirroring writeToParcel.
     */
    private CatalogPlaybackQueueItemProvider(Parcel source) {
        super(source);
        // readStringArray fills a preallocated array whose size must match the written one, so the
        // length is read first.
        itemIds = new String[source.readInt()];
        source.readStringArray(itemIds);

        collectionType = source.readInt();
        mediaType = source.readInt();
    }

    /**
     * Runs the base default constructor, so playbackId and state start at -1 before the builder's
     * index and capacity are applied.
     */
    private CatalogPlaybackQueueItemProvider(Builder builder) {
        itemIds = builder.itemIds;
        collectionType = builder.collectionType;
        mediaType = builder.songType;
        currentIndex = builder.currentIndex;
        capacity = builder.capacity;
    }

    /**
     * Builds the request URL from the base URI, the storefront segment, a type segment and the ids
     * parameter, then opens the connection. dataSource must already be set by prepare.
     */
    private HttpURLConnection openConnection2(String storeFront) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        int length = itemIds.length;

        // Joins ids with commas and no trailing comma; for example {"a", "b", "c"} becomes
        // "a,b,c".
        for (int index = 0; index < length; ++index) {
            stringBuilder.append(itemIds[index]);
            if (index < itemIds.length - 1) {
                stringBuilder.append(',');
            }
        }

        Uri.Builder uriBuilder = BASE_URI.buildUpon();
        uriBuilder.appendPath(storeFront);
        // collectionType 0 with mediaType 1 adds songs and with mediaType 2 adds music-videos;
        // collectionType 1 adds albums and 2 adds playlists. Any other combination adds no type
        // segment.
        switch (collectionType) {
            case 0:
                switch (mediaType) {
                    case 1:
                        uriBuilder.appendPath("songs");
                        break;
                    case 2:
                        uriBuilder.appendPath("music-videos");
                }
                break;
            case 1:
                uriBuilder.appendPath("albums");
                break;
            case 2:
                uriBuilder.appendPath("playlists");
        }

        uriBuilder.appendQueryParameter("ids", stringBuilder.toString());
        URL url = new URL(uriBuilder.build().toString());

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10-second connect and read timeouts, so a stalled request surfaces as an IOException on
        // the loader thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", dataSource.getUserAgent());
        connection.addRequestProperty("Authorization", "Bearer " + dataSource.getAuthToken());
        connection.connect();

        return connection;
    }

    /**
     * Accepts null so callers can use it before a connection exists; exceptions from disconnect
     * are ignored.
     */
    private void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Adds catalog identifiers on top of the base report. For content type 2 the content id is
     * stored as a playlist id string; otherwise it is stored as a numeric store id, which must
     * parse as a long.
     */
    @Override
    public void fillReport(PlaybackReport report, int index) {
        super.fillReport(report, index);

        MediaAsset item = getItem(index);
        if (item != null) {

            String contentId = getContentId();
            if (this.contentType != 2) {
                if (contentId != null) {
                    report.setStoreId(Long.parseLong(contentId));
                }
            } else {
                report.setPlaylistId(contentId);
            }

            // A persistent id, when present, must also parse as a long.
            String persistentId = item.getPersistentId();
            if (persistentId != null) {
                report.setPersistentId(Long.parseLong(persistentId));
            }
        }
    }

    /**
     * The lock keeps moveToPosition and the row mapping together, because the cursor's position is
     * shared and refreshFromCache may replace the cursor concurrently. Out-of-range indexes, and
     * the time before loading, give null.
     */
    @Override
    public MediaAsset getItem(int index) {
        synchronized (this) {
            if (cursor != null && index >= 0 && index < cursor.getCount()) {
                cursor.moveToPosition(index);
                return CursorItemMapper.map(cursor);
            } else if (items != null && index >= 0 && index < items.size()) {
                return items.get(index);
            }
        }

        return null;
    }

    /**
     * Returns 0 before loading finishes or when neither source holds data.
     */
    @Override
    public int size() {
        synchronized (this) {
            if (cursor != null) {
                return cursor.getCount();
            } else if (items != null) {
                return items.size();
            }
        }
        return 0;
    }

    /**
     * Runs on the executor. On a cache hit with rows, it skips the network and only posts message
     * 1. Otherwise it checks reachability and the storefront, calls the catalog, fills items, and
     * schedules a cache refresh when items is non-empty. Any IOException thrown here reaches the
     * listener as message 2 through LoadTask.
     */
    @Override
    protected void loadItems() throws IOException {
        if (itemIds == null || itemIds.length == 0) {
            throw new IOException(new IllegalArgumentException("Subscription item ids cannot be empty"));
        }

        QueueCache queueCache = new QueueCache(store);
        // An empty cursor is closed and cleared before the network path, so getItem and size never
        // read a stale empty cursor.
        cursor = queueCache.load(this);

        if (cursor.getCount() == 0) {
            cursor.close();
            cursor = null;

            if (!dataSource.isNetworkReachable()) {
                throw new NetworkUnreachableException("Network is unreachable with current settings");
            }

            String storeFront = StoreFrontProvider.getStoreFront(dataSource);
            if (storeFront == null) {
                throw new IOException(new IllegalStateException("User store front identifier cannot be null"));
            }

            HttpURLConnection connection = null;
            int code;
            try {
                connection = openConnection2(storeFront);
                // openConnection2 throws before assigning the connection, so disconnectQuietly may
                // be passed null here.
                code = connection.getResponseCode();
            } catch (IOException e) {
                disconnectQuietly(connection);
                throw e;
            }

            // Any status outside 200 to 299 fails with a bare IOException. For example, 404 fails,
            // while 204 goes on to parsing.
            if (code < 200 || code > 299) {
                disconnectQuietly(connection);

                throw new IOException();
            }

            // Starts as an empty map so the lookups below stay safe. The finally block closes the
            // stream and disconnects even when parsing throws.
            Map<String, CatalogResponse> responseMap = Collections.emptyMap();
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream();
                responseMap = ResponseParser.parse(inputStream);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                disconnectQuietly(connection);
            }

            // With a single id, the content type and content id come from its response. If that id
            // is missing from the map, items stays null and nothing is refreshed.
            if (itemIds.length == 1) {
                CatalogResponse response = responseMap.get(itemIds[0]);
                if (response != null) {
                    contentType = response.getContentType();
                    contentId = response.getContentId();
                    items = response.getItems();
                }
            } else {
                // With several ids there is no single container, so the content type is reset to
                // 0, the content id is cleared, and the items are concatenated in request order,
                // skipping ids that have no response.
                contentType = 0;
                contentId = null;
                items = new ArrayList<>(itemIds.length);

                for (String id : itemIds) {
                    CatalogResponse response = responseMap.get(id);
                    if (response != null) {
                        items.addAll(response.getItems());
                    }
                }
            }

            // The cache refresh runs as a separate executor task, so the items are available in
            // memory before they are persisted.
            if (items != null && !items.isEmpty()) {
                executor.submit(new RefreshTask());
            }
        }

        // Both the cache path and the network path end here, which the base handleMessage delivers
        // as onFinished.
        handler.sendEmptyMessage(1);
    }

    @Override
    public int getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Closes the cursor, and removes this item's cached rows only when delete is true and prepare
     * has supplied a store.
     */
    @Override
    public void onRelease(boolean delete) {
        super.onRelease(delete);

        if (cursor != null) {
            cursor.close();
        }

        if (delete && store != null) {
            new QueueCache(store).delete(this);
        }
    }

    /**
     * Reads the base fields, then the ids array, collection type and media type, in the same order
     * as writeExternal.
     */
    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
        itemIds = (String[]) objectInput.readObject();
        collectionType = objectInput.readInt();
        mediaType = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
        objectOutput.writeObject(itemIds);
        objectOutput.writeInt(collectionType);
        objectOutput.writeInt(mediaType);
    }

    /**
     * itemIds must not be null here, since its length is written ahead of the array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemIds.length);
        dest.writeStringArray(itemIds);
        dest.writeInt(collectionType);
        dest.writeInt(mediaType);
    }

    /**
     * Saves the in-memory items through QueueCache and then swaps to a cursor over the cache. A
     * save result of 0 leaves the in-memory list in use.
     */
    void refreshFromCache() {
        if (items == null || items.isEmpty()) {
            return;
        }

        QueueCache queueCache = new QueueCache(store);
        int result = queueCache.save(this, items);
        if (result == 0) {
            return;
        }

        // The swap happens under the same lock that getItem and size use, so readers see either
        // the old list or the new cursor, never a mix.
        synchronized (this) {
            cursor = queueCache.load(this);
            items = null;
        }
    }

    /**
     * Fluent setup for a new provider. forCollection and forSongs each overwrite the ids and reset
     * the other mode's field, so the last one called wins.
     */
    public static final class Builder {

        String[] itemIds;
        int collectionType;
        int songType;
        /**
         * Defaults of -1 capacity and index 0 match the base default constructor.
         */
        int capacity = -1;
        int currentIndex = 0;

        public PlaybackQueueItem build() {
            return new CatalogPlaybackQueueItemProvider(this);
        }

        /**
         * Sets songType to 0, so the request URL uses only the collection path segment.
         */
        public Builder forCollection(int collectionType, String... itemIds) {
            this.collectionType = collectionType;
            this.songType = 0;
            this.itemIds = itemIds;
            return this;
        }

        /**
         * Sets collectionType to 0, so the songType value chooses the path segment.
         */
        public Builder forSongs(int songType, String... itemIds) {
            this.collectionType = 0;
            this.songType = songType;
            this.itemIds = itemIds;
            return this;
        }

        public Builder withCapacity(int cap) {
            this.capacity = cap;
            return this;
        }
    }

    /**
     * Submitted by loadItems after a network load, so the cache save runs off the loader's own
     * task.
     */
    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            refreshFromCache();
        }
    }
}
