/*
 * Drives playback of a queue: it owns a renderer engine and its renderers, a playback queue store
 * and the loading, source and lease helpers, and keeps the engine's current window and the queue's
 * current index in step. Engine and queue callbacks update the volatile state here and post
 * numbered messages to callbackHandler, whose handleMessage passes each event to every registered
 * EventListener on that handler's thread. Preparing always goes through applyCurrentItem, which
 * wraps the queue in a QueueMediaSource and applies a pending seek or a saved start position.
 * Positions are saved per queue item id on pause, release and network loss, and load reads the
 * saved one back, so load must run before the first play for it to take effect. When the engine
 * moves from state 4 to state 1, playback continues at the queue's restart index.
 */
package player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;

import com.a.a.a.a$c;
import com.apple.android.music.playback.model.CodedPlaybackException;
import com.apple.android.music.playback.model.DrmErrorException;
import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.NetworkUnreachableException;
import com.apple.android.music.playback.model.PlaybackIoException;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueStore;
import com.apple.android.music.playback.queue.PlaybackQueueStoreImpl;
import com.apple.android.music.playback.renderer.video.VideoCodecRenderer;
import com.apple.android.music.playback.reporting.PlaybackReport;

import content.ContentLoader;
import content.ContentTracker;
import device.DeviceInfo;
import drm.DrmRendererProvider;
import e5.m_2;
import item.PlayerMediaItem;
import item.PlayerQueueItem;
import item.TextTrackInfo;
import lease.DefaultLeaseManager;
import loading.LoaderFactory;
import message.MessageExtras;
import metadata.MetadataOutputHandler;
import renderer.TimedMetadataRenderer;
import source.LeaseManager;
import source.QueueMediaSource;
import source.SourceCache;
import source.SourceHolder;
import source.SourceResolver;
import text.TextOutputHandler;
import text.TextTrackGroup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An implementation of {@link MediaPlayer} built on a renderer engine and a playback queue.
 */
final class MediaPlayerImpl implements Handler.Callback, com.a.a.a.a.b_2, t5.f_2, com.a.a.a.h_2.a_2,
        MediaPlayer, LeaseManager.Listener, TextOutputHandler.Listener, MetadataOutputHandler.Listener,
        PlaybackQueueStore.Listener {

    // Messages handled by handleMessage.
    private static final int MSG_PLAYBACK_STATE_CHANGED = 1;
    /**
     * Codes 1 to 19 share one handleMessage with the Handler.Callback contract, so each value must
     * stay unique across all three handlers that use this class as their callback.
     */
    private static final int MSG_ON_CONTENT_LOADED = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_POSITION_DISCONTINUITY = 4;
    private static final int MSG_BUFFERING_CHANGED = 5;
    private static final int MSG_QUEUE_ITEMS_CHANGED = 6;
    private static final int MSG_QUEUE_CHANGED = 7;
    private static final int MSG_QUEUE_REPEAT_MODE = 8;
    private static final int MSG_QUEUE_SHUFFLE_MODE = 9;
    private static final int MSG_ENTRY_STARTED = 10;
    private static final int MSG_TRACK_TEXT_TRACKS = 11;
    private static final int MSG_ENTRY_CHANGED = 12;
    private static final int MSG_VIDEO_SIZE_CHANGED = 13;
    private static final int MSG_ON_SEEK_STARTED = 14;
    private static final int MSG_ON_SEEK_COMPLETED = 15;
    private static final int MSG_TRACK_TEXT_INFOS = 16;
    private static final int MSG_PLAYER_LISTENER_EVENT = 17;
    /**
     * Posted by the state callback when the engine goes from state 4 to state 1, so the queue
     * advance in seekNextIfAvailable runs from the handler rather than inside the engine callback.
     */
    private static final int MSG_PLAYBACK_COMPLETED = 18;
    /**
     * Posted by the error callback for a DrmErrorException; the handler resets the DRM session
     * held by config and then refreshes the lease.
     */
    private static final int MSG_ON_DRM_ERROR = 19;

    /**
     * Passed to nearly every component, and also the first argument to every ItemPositionStore
     * read and write.
     */
    private final PlaybackDataSource config;
    private final com.a.a.a.a_2 rendererEngine;
    private final com.a.a.a.i_2[] renderers;
    /**
     * Runs on the looper of the handler given to the constructor; all listener events are posted
     * here, so EventListener methods run on that thread and never directly inside an engine
     * callback.
     */
    private final Handler callbackHandler;
    /**
     * Built on the looper returned by rendererEngine.a() and handed to the queue store; it shares
     * this class's handleMessage.
     */
    private final Handler engineHandler;
    private final Set<EventListener> listeners;
    private final TextOutputHandler queueTracker;
    private final MetadataOutputHandler trackTracker;
    /**
     * Both hold the values last accepted by the a(boolean, int) callback and are volatile because
     * getters may read them from other threads.
     */
    private volatile boolean playWhenReady;
    private volatile int playbackState;
    private float volume;
    /**
     * Seek requested while no timeline windows were loaded; -1 means none. applyCurrentItem
     * consumes and clears it, and any index change through skipByOffset or setPlaybackIndex
     * discards it.
     */
    private long pendingSeekPosition;
    /**
     * Together with lastSeekTarget, records the position at which an outstanding seek started; C()
     * publishes the pair as a completed seek and resets both to -1.
     */
    private long lastReportedPosition;
    /**
     * A value of -1 means no seek is outstanding, which is how C() decides whether to publish a
     * seek-completed event.
     */
    private long lastSeekTarget;
    private Surface videoSurface;
    /**
     * Last published video size; o() only posts an event when the width or the height differs from
     * these.
     */
    private int videoWidth;
    private int videoHeight;
    private float videoPixelRatio;
    /**
     * Synchronized and insertion ordered; updateTextTracks clears and refills it while holding its
     * lock, and the same set instance is posted to listeners.
     */
    private final Set<TextTrackInfo> textTrackInfos;
    /**
     * Engine window index treated as current, or -1 when none; index-related methods fall back to
     * queue.getCurrentIndex() while it is -1.
     */
    private volatile int currentWindowIndex;
    /**
     * Window count of the latest timeline; 0 means nothing is prepared, which makes play prepare,
     * pause do nothing, getPosition and getVolume return their defaults, and seekToPosition defer
     * the seek.
     */
    private volatile int windowCount;
    /**
     * Holds queue.getItemId for the current index, not a time; it is the key for ItemPositionStore
     * and is compared with item ids in onEntryAdded and onPositionChanged.
     */
    private volatile long currentWindowStartTime;
    private volatile PlayerQueueItem currentItem;
    /**
     * Together with isLive this decides isPlayable; both are reset to false whenever the engine
     * reports state 1 or a new item is prepared.
     */
    private volatile boolean isTimelineNonEmpty;
    private volatile boolean isLive;
    private final UUID drmSchemeId;
    /**
     * Passed to rendererEngine.a after each prepare; prepare copies autoPlay into it, play and the
     * skip after an error set it true, and seekNextIfAvailable sets it false.
     */
    private boolean shouldResumeOnReady;

    private final LeaseManager playerEngine;
    private PlayerListener listener;
    private Handler listenerHandler;
    private AnalyticsListener analyticsListener;
    /**
     * Sizes the message arrays in setVolume and setVideoSurface; it is counted with the same o()
     * test those methods use, so each array is filled exactly.
     */
    private final int audioRendererCount;
    private final int videoRendererCount;
    /**
     * Position attached to the next entry event, or -1 when unknown; setCurrentWindow resets it
     * after a window change, and the track callback only moves it forward.
     */
    private long lastPositionMs;
    /**
     * Start position used once by the next applyCurrentItem when no pending seek exists; set by
     * load from the saved position and by onNetworkUnreachable.
     */
    private long pendingStartPosition;
    private final q5.b_2 trackSelector;
    /**
     * Last exception published by the error callback; a later one with the same message text is
     * not published until this is cleared by reaching state 3 while playing or by a queue reset.
     */
    private Exception lastError;

    private final SourceCache loadControl;
    private final ContentLoader bandwidthHelper;
    private final SourceHolder mediaSourceHolder;
    private final ContentTracker itemTracker;
    private final LoaderFactory renderersSet;
    private final PlaybackQueueStore queue;

    /**
     * @param playbackDataSource The {@link PlaybackDataSource}.
     * @param eventHandler A {@link Handler} associated with the thread which should be used to
     *     deliver published events.
     */
    MediaPlayerImpl(
            PlaybackDataSource playbackDataSource, Handler eventHandler) {

        // The context is needed first because the DRM lookup, the renderers and SourceCache are
        // all built from it.
        Preconditions.checkNotNull(playbackDataSource.getContext());
        config = playbackDataSource;
        listeners = new CopyOnWriteArraySet<>();
        queueTracker = new TextOutputHandler();
        trackTracker = new MetadataOutputHandler();
        trackTracker.setListener(this);
        playerEngine = new DefaultLeaseManager(playbackDataSource, this);
        queueTracker.addListener(this);

        // Created before the renderers because they deliver their own events through it, and the
        // engine is then built on its looper.
        callbackHandler = new Handler(eventHandler.getLooper(), this);

        // Create the renderers.
        drmSchemeId = DrmRendererProvider.getInstance()
                .getSession(DeviceInfo.getDrmLevel(playbackDataSource.getContext()), playbackDataSource.getContext())
                .getSchemeUuid();
        // The renderer array is fixed from here on; the audio and video counts are taken
        // immediately so later message arrays match it.
        renderers = createRenderers(playbackDataSource.getContext(), callbackHandler, this, this,
                queueTracker, trackTracker, drmSchemeId);
        audioRendererCount = countAudioRenderers(renderers);
        videoRendererCount = countVideoRenderers(renderers);

        trackSelector = new q5.b_2();
        // Create the player engine and related components.
        rendererEngine = createPlayerEngine(
                renderers, callbackHandler.getLooper(), trackSelector,
                new PlaybackLoadControl(this, playbackDataSource));
        // The queue store receives this handler, so queue work posted by it is handled on the
        // engine's looper through the same handleMessage.
        engineHandler = new Handler(rendererEngine.a(), this);
        // Initial values come from the engine rather than constants, so the first state callback
        // compares against the engine's real state.
        playWhenReady = rendererEngine.c();
        playbackState = rendererEngine.b();

        // Initialize internal state.
        volume = 1;
        // Every -1 below means unknown or none; the checks throughout the class test for exactly
        // -1.
        pendingSeekPosition = -1L;
        lastReportedPosition = -1L;
        lastSeekTarget = -1L;
        pendingStartPosition = -1L;
        videoSurface = null;
        videoWidth = 0;
        videoHeight = 0;
        videoPixelRatio = 0;
        textTrackInfos = Collections.synchronizedSet(new LinkedHashSet<>());
        // No current window and no windows until the first timeline callback arrives.
        currentWindowIndex = -1;
        windowCount = 0;
        currentWindowStartTime = -1L;
        currentItem = null;
        isTimelineNonEmpty = false;
        isLive = false;
        shouldResumeOnReady = false;
        lastPositionMs = -1L;

        // Create the components.
        loadControl = new SourceCache(playbackDataSource.getContext());
        bandwidthHelper = new ContentLoader(playbackDataSource);
        // SourceHolder gets this player as its listener, so its results come back through the
        // callbacks implemented below.
        mediaSourceHolder =
                new SourceHolder(
                        playbackDataSource,
                        bandwidthHelper,
                        new SourceResolver(playbackDataSource, loadControl),
                        playerEngine,
                        this);
        itemTracker = new ContentTracker(bandwidthHelper);
        renderersSet = new LoaderFactory(playbackDataSource, itemTracker, bandwidthHelper, loadControl);
        // The queue gets both the engine handler and the caller's event handler, and registering
        // this player as its listener routes every queue change into the callbacks below.
        queue =
                new PlaybackQueueStoreImpl(
                        playbackDataSource, bandwidthHelper, engineHandler, eventHandler);
        queue.addListener(this);
        // The queue store is also a text output listener, so text output reaches it as well as
        // this player.
        queueTracker.addListener((TextOutputHandler.Listener) queue);
        // The engine listener is registered last, once the queue and helpers its callbacks use
        // already exist.
        rendererEngine.b(this);
    }

    /**
     * Restarts playback at the index the queue reports after completion, or clears the current
     * window if there is none.
     */
    private void seekNextIfAvailable() {
        // getRestartIndex returns -1 when there is nothing to restart at; otherwise that item is
        // prepared with shouldResumeOnReady false.
        int nextIndex = queue.getRestartIndex();
        if (nextIndex != -1) {
            queue.setCurrentIndex(nextIndex);
            shouldResumeOnReady = false;
            applyCurrentItem();
        } else {
            // No restart index, so the current window is cleared to -1 through the timeline
            // overload, which then publishes a position discontinuity.
            setCurrentWindow(com.a.a.a.j_2.a, -1);
        }
    }

    /**
     * Builds and sends the text track output event
     */
    private void updateTextTracks() {
        // The lock is held while clearing and refilling, so readers of the synchronized set never
        // see a half-built list.
        synchronized (textTrackInfos) {
            textTrackInfos.clear();
            q5.d_2.a_2 mappedTrackInfo = trackSelector.f();
            if (mappedTrackInfo != null) {
                for (int index = 0; index < mappedTrackInfo.a; index++) {
                    // Only renderers whose type is 3 contribute; every track of every group is
                    // converted and tracks that toTrackInfo rejects are dropped.
                    int rendererType = rendererEngine.c(index);
                    if (rendererType == 3) {
                        m_2 trackGroups = mappedTrackInfo.a(index);
                        for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
                            e5.l_2 group = trackGroups.b(groupIndex);
                            for (int i = 0; i < group.a; i++) {
                                TextTrackInfo trackInfo = toTrackInfo(rendererType, group.b(i));
                                if (trackInfo != null) {
                                    textTrackInfos.add(trackInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The event is posted after the lock is released; listeners receive the set instance
        // itself.
        callbackHandler
                .obtainMessage(MSG_TRACK_TEXT_INFOS, textTrackInfos)
                .sendToTarget();
    }

    /**
     * Instructs the player to seek to the next item in the queue
     */
    private void seekToNextItem() {
        // Does nothing when there is no next index; otherwise it moves one step forward and
        // prepares that item with shouldResumeOnReady true.
        int nextIndex = getNextIndex();
        if (nextIndex != -1) {
            skipByOffset(1);
            shouldResumeOnReady = true;
            applyCurrentItem();
        }
    }

    /**
     * Finds the index of the group that contains a track with the specified id.
     *
     * @param trackGroups The track groups of a renderer.
     * @return The index of the group, or -1 if not found.
     */
    private int findGroupIndex(m_2 trackGroups, int index) {
        // Linear scan over every track of every group; for example an id of 2 found in group 1
        // returns 1 even if group 3 also holds an id of 2.
        for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
            e5.l_2 group = trackGroups.b(groupIndex);
            for (int i = 0; i < group.a; i++) {
                // Format ids that do not parse as an int are skipped. The first group containing
                // the id wins.
                try {
                    if (index == Integer.parseInt(group.b(i).a)) {
                        return groupIndex;
                    }
                } catch (NumberFormatException e) {
                    // Not a numeric id, so it cannot match.
                }
            }
        }
        return -1;
    }

    /**
     * Counts entries whose o() returns 1; setVolume uses the same test to build its messages.
     */
    private static int countAudioRenderers(com.a.a.a.i_2[] renderers) {
        int audioRendererCount = 0;
        for (com.a.a.a.i_2 renderer : renderers) {
            if (renderer.o() == 1) {
                audioRendererCount++;
            }
        }
        return audioRendererCount;
    }

    private static com.a.a.a.a_2 createPlayerEngine(
            com.a.a.a.i_2[] renderers,
            Looper playbackLooper,
            q5.b_2 trackSelector,
            r4.g_2 loadControl) {
        // Thin wrapper so the constructor passes the engine's arguments in the order the factory
        // expects.
        return com.a.a.a.b_2.a(renderers, trackSelector, loadControl, playbackLooper);
    }

    private static TextTrackInfo toTrackInfo(int trackType, r4.e_2 format) {
        // Maps renderer type 1 and 2 to themselves and type 3 to 3 for the three CEA MIME types or
        // 4 otherwise; for example type 3 with "text/vtt" gives 4, and any other type returns
        // null.
        int tt = -1;
        switch (trackType) {
            case 2:
                tt = 2;
                break;
            case 1:
                tt = 1;
                break;
            case 3:
                if ("application/cea-608".equals(format.g)
                        || "application/cea-708".equals(format.g)
                        || "application/x-mp4-cea-608".equals(format.g)) {
                    tt = 3;
                } else {
                    tt = 4;
                }
                break;
        }

        if (tt == -1) {
            return null;
        }

        // The track id must parse as an int; a non-numeric id or any exception building the info
        // yields null, which the caller skips.
        try {
            int index = Integer.parseInt(format.a);
            return new TextTrackInfo(tt, index, format.z);
        }catch (Exception e){
            return null;
        }
   }

    private void setCurrentWindow(int index, boolean positionDiscontinuity) {
        // Runs when the index changes or a discontinuity is forced; the same index with no force
        // is ignored.
        if (currentWindowIndex != index || positionDiscontinuity) {
            int prevIndex = currentWindowIndex;

            // The entry event for the outgoing item is sent before lastPositionMs is reset below,
            // so it carries the position that item reached; no event is sent when the new index is
            // -1.
            if (index != -1) {
                sendItemEvent(queue.getItem(prevIndex));
            }

            currentWindowIndex = index;
            // The queue and the cached item id and item follow the engine's index so position
            // saving and listener events refer to the same item.
            queue.setCurrentIndex(currentWindowIndex);
            currentWindowStartTime = queue.getItemId(currentWindowIndex);
            currentItem = queue.getItem(currentWindowIndex);
            callbackHandler
                    .obtainMessage(MSG_POSITION_DISCONTINUITY, prevIndex, currentWindowIndex)
                    .sendToTarget();
            callbackHandler.obtainMessage(MSG_QUEUE_ITEMS_CHANGED, queue.getItems()).sendToTarget();
            lastPositionMs = -1L;
        }
    }

    private void setCurrentWindow(com.a.a.a.j_2 timeline, int reason) {
        // When timeline.p() is true the index is -1, otherwise the engine's current window; only
        // reason 0 forces the discontinuity event, and the -1 passed by internal callers never
        // does.
        int currentWindowIndex =
                (timeline != null && timeline.p())
                        ? -1
                        : rendererEngine.h();
        setCurrentWindow(currentWindowIndex, reason == 0);
    }

    private void sendItemEvent(PlayerQueueItem entry) {
        // A null item sends nothing; otherwise the event carries lastPositionMs as the position
        // extra.
        if (entry != null) {
            Message message = callbackHandler.obtainMessage(MSG_ENTRY_STARTED, entry);
            MessageExtras.setPosition(message, lastPositionMs);
            message.sendToTarget();
        }
    }

    private static boolean hasCauseOfType(Throwable throwable) {
        // Walks the whole cause chain, so a matching exception wrapped several levels deep still
        // returns true.
        while (throwable != null) {
            if (throwable instanceof com.a.a.a.g.b_2) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Creates the renderers for playback.
     */
    private static com.a.a.a.i_2[] createRenderers(Context context,
                                                  Handler eventHandler,
                                                  com.a.a.a.a.b_2 audioListener,
                                                  t5.f_2 videoListener,
                                                  a5.e_2 textListener,
                                                  i5.i_2 metadataListener,
                                                  UUID drmScheme) {

        // The same codec selector is shared by the audio and video renderers.
        a$c codecSelector = a$c.a;
        com.a.a.a.a.e_2 audioRenderer =
                new com.a.a.a.a.e_2(codecSelector, eventHandler, audioListener);
        VideoCodecRenderer videoRenderer =
                new VideoCodecRenderer(
                        context,
                        codecSelector,
                        0L,
                        eventHandler,
                        videoListener,
                        -1);

        // Order of the returned array: the audio renderer from the DRM provider for drmScheme, the
        // plain audio renderer, the video renderer, the text renderer and the timed metadata
        // renderer.
        return new com.a.a.a.i_2[] {
                DrmRendererProvider.getInstance().forScheme(drmScheme)
                        .createAudioRenderer(eventHandler, audioListener, context),
                audioRenderer,
                videoRenderer,
                new a5.f_2(textListener, eventHandler.getLooper()),
                new TimedMetadataRenderer(metadataListener, eventHandler.getLooper())
        };
    }

    /**
     * Engine states 2, 3 and 4 map to 1 when playing and 2 when not; state 1 and any other value
     * map to 0. For example state 3 with playWhenReady false gives 2.
     */
    private static int toPlaybackState(int playbackState, boolean playWhenReady) {
        switch (playbackState) {
            case 2:
            case 3:
            case 4:
                return playWhenReady ? 1 : 2;
            case 1:
            default:
                return 0;
        }
    }

    /**
     * Counts entries whose o() returns 2, the same test setVideoSurface uses to address renderers.
     */
    private static int countVideoRenderers(com.a.a.a.i_2[] renderers) {
        int audioRendererCount = 0;
        for (com.a.a.a.i_2 renderer : renderers) {
            if (renderer.o() == 2) {
                audioRendererCount++;
            }
        }
        return audioRendererCount;
    }

    /**
     * Values 1 and 2 pass through and every other value becomes 0; for example 5 maps to 0.
     */
    private static int toRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns an empty string for any state other than 1 to 4; it is only used to format the
     * state-change log text.
     */
    private static String stateName(int state) {
        switch(state) {
            case 1:
                return "IDLE";
            case 2:
                return "BUFFERING";
            case 3:
                return "READY";
            case 4:
                return "ENDED";
        }
        return "";
    }

    /**
     * Prepares the engine with the current queue item and applies a pending seek or start position.
     */
    private void applyCurrentItem() {
        // The current index is read once, so every branch below works on the same index even if
        // the queue changes meanwhile.
        int index = queue.getCurrentIndex();

        // Resets the published video size to 0 x 0, so the next real size from the new item is
        // seen as a change and published.
        o(0, 0, 0, 1.0F);
        if (index == -1) {
            currentItem = null;
            // With no current item the engine is only told to stop and the window cleared when it
            // is not already in state 1.
            if (playbackState != 1) {
                rendererEngine.e();
                setCurrentWindow(com.a.a.a.j_2.a, -1);
            }
        } else {
            // Window data is reset before the new source is set, so isPlayable is false and seeks
            // are deferred until the new timeline arrives.
            windowCount = 0;
            isTimelineNonEmpty = false;
            isLive = false;

            rendererEngine.e(
                    new QueueMediaSource(queue, renderersSet, bandwidthHelper, mediaSourceHolder, playerEngine,
                            analyticsListener, config));

            // A pending seek takes priority over a saved start position; it also publishes seek
            // started with the engine's current position and the target, which C() later
            // completes.
            if (pendingSeekPosition != -1L) {
                long startTime = rendererEngine.j();
                lastReportedPosition = startTime;
                lastSeekTarget = pendingSeekPosition;
                callbackHandler
                        .obtainMessage(
                        MSG_ON_SEEK_STARTED,
                        Pair.create(startTime, lastSeekTarget))
                        .sendToTarget();

                rendererEngine.a(index, pendingSeekPosition);
            } else if (pendingStartPosition != -1L) {
                rendererEngine.a(index, pendingStartPosition);
                pendingStartPosition = -1L;
            } else if (index > 0) {
                rendererEngine.b(index);
            }

            rendererEngine.a(shouldResumeOnReady);
        }

        // Cleared on every path, including the no-item path, so a stale seek never reaches a later
        // item.
        pendingSeekPosition = -1L;
    }

    /**
     * Releases the player. This method must be called when the player is no longer needed. The
     * player must not be used after calling this method.
     */
    @Override
    public void release() {

        // Make sure the current position is persisted.
        lastPositionMs = getPosition();

        // The position is saved only for playable content with a known item id, so live or
        // unloaded items are never written.
        if (currentWindowStartTime != -1L && isPlayable()) {
            ItemPositionStore.savePosition(config, currentWindowStartTime, lastPositionMs);
        }

        rendererEngine.e();
        rendererEngine.f();
        itemTracker.release();
        queue.release();
        loadControl.release();
        // Pending events are dropped so none reach listeners after release; only the final entry
        // event, with the position saved above, is sent after them.
        callbackHandler.removeCallbacksAndMessages(null);
        // Sent after the removal above, so the final entry event carrying the saved position is
        // not removed with the other pending messages.
        sendItemEvent(currentItem);
        DrmRendererProvider.getInstance();
    }

    /**
     * Reports the completion of a pending seek and clears the seek state.
     */
    @Override
    public void C() {

        // Without a recorded target no event is posted, but the seek fields are reset on every
        // call.
        boolean emitEvent = lastSeekTarget != -1L;
        if (emitEvent) {
            callbackHandler
                    .obtainMessage(
                            MSG_ON_SEEK_COMPLETED, Pair.create(lastReportedPosition, lastSeekTarget))
                    .sendToTarget();
        }
        pendingSeekPosition = -1L;
        lastReportedPosition = -1L;
        lastSeekTarget = -1L;
    }

    /**
     * Instructs the player to move to the specified queue index.
     */
    public void setPlaybackIndex(int index) {

        String.format("setPlaybackIndex: %d", index);

        // The engine index is used when a window is current and the engine is not in state 1;
        // otherwise the queue's own index, which also decides how the move is applied below.
        boolean useEngine = currentWindowIndex != -1 && playbackState != 1;
        int fromIndex =
                useEngine
                        ? currentWindowIndex
                        : queue.getCurrentIndex();
        // For example with fromIndex 2 and a request for 5 that resolves to an unplayable item,
        // the next playable index after it is used instead.
        int newIndex = queue.resolveIndex(index);
        if (!queue.isIndexPlayable(newIndex)) {
            // The sign of the requested index minus fromIndex picks the search direction for an
            // unplayable target. A positive difference searches forward and a negative difference
            // backward. A zero difference keeps the resolved index as is.
            int total = index - fromIndex;
            if (total > 0) {
                newIndex = queue.getNextIndex(newIndex);
            } else if (total < 0) {
                newIndex = queue.getPreviousIndex(newIndex);
            }
        }

        // Moving to the current index or to no index is a no-op and keeps any pending seek.
        if (newIndex != fromIndex && newIndex != -1) {

            if (useEngine) {
                // With an engine loaded the position is captured first so the entry event sent on
                // the resulting window change carries it.
                lastPositionMs = getPosition();
                rendererEngine.b(newIndex);
            } else {
                // Without a loaded engine only the queue and cached item move, and the
                // discontinuity and item list events are posted here because no engine callback
                // will do it.
                queue.setCurrentIndex(newIndex);
                currentWindowStartTime = queue.getItemId(newIndex);
                currentItem = queue.getItem(newIndex);

                callbackHandler
                        .obtainMessage(MSG_POSITION_DISCONTINUITY, fromIndex, newIndex)
                        .sendToTarget();
                callbackHandler.obtainMessage(MSG_QUEUE_ITEMS_CHANGED, queue.getItems()).sendToTarget();
            }
            pendingSeekPosition = -1L;
        }
    }

    /**
     * Returns the currently playing item, or {@code null} if the engine has not been initialized
     * with items.
     */
    public PlayerQueueItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Indicates if the current timeline is seekable and not live.
     */
    public boolean isPlayable() {
        // Playable means the timeline has windows and is not live; a seek on a non-playable
        // timeline is only deferred when windowCount is 0.
        return !isLive && isTimelineNonEmpty;
    }

    /**
     * Restores the queue and the saved start position of its current item.
     */
    @Override
    public void load() {
        // The queue is restored first so the current index and its item id below refer to the
        // restored queue.
        queue.restore();

        int index = queue.getCurrentIndex();
        long startTime = queue.getItemId(index);
        // The saved position becomes the start position used once by the next applyCurrentItem.
        pendingStartPosition = ItemPositionStore.getSavedPosition(config, startTime);
    }

    /**
     * Starts playback of the queue, preparing the current item first if nothing is loaded yet.
     */
    @Override
    public void play() {
        // With windows loaded, play only needs the engine flag; with nothing loaded it prepares
        // the current queue item and resumes on ready; an empty queue does nothing.
        if(windowCount > 0) {
            if (!playWhenReady) {
                rendererEngine.a(true);
            }
        } else if(queue.getItemCount() > 0) {
            shouldResumeOnReady = true;
            applyCurrentItem();
        }
    }

    /**
     * Pauses playback and saves the position of the current item.
     */
    @Override
    public void pause() {
        // Only acts while playing with windows loaded, and saves the position only for playable
        // content.
        if (playWhenReady && windowCount > 0) {
            rendererEngine.a(false);
            if(isPlayable()) {
                ItemPositionStore.savePosition(config, currentWindowStartTime, rendererEngine.j());
            }
        }
    }

    @Override
    public void onQueueChanged(final PlaybackQueueStore playbackQueue) {

    }

    @Override
    public void onTextTrackSelected(final TextTrackInfo trackInfo) {

        // Nothing can be selected until the track selector has mapped track info.
        q5.d_2.a_2 mappedTrackInfo = trackSelector.f();
        if (mappedTrackInfo == null) {
            return;
        }

        int rendererIndex = -1;
        // The first renderer whose type is 3 is the target; a non-null track with no such renderer
        // is ignored.
        for (int i = 0; i < rendererEngine.o(); i++) {
            if (3 == rendererEngine.c(i)) {
                rendererIndex = i;
                break;
            }
        }

        if (trackInfo != null) {
            trackInfo.getType();
            int trackIndex = trackInfo.getTrackId();
            if (rendererIndex == -1) {
                return;
            }

            m_2 trackGroups = mappedTrackInfo.a(rendererIndex);
            // The track id of the requested info is matched against the parsed format ids; an id
            // found in no group leaves the selection unchanged.
            int groupIndex = findGroupIndex(trackGroups, trackIndex);
            if (groupIndex >= 0) {
                // The renderer is passed false, then the override picks the found group and its
                // first track.
                trackSelector.o(rendererIndex, false);

                trackSelector
                        .g(rendererIndex, trackGroups, new q5.d_2.b_2(new q5.c_2.a_2(), groupIndex,  0));
            }
        } else {
            // A null track info passes true for the same renderer, which leaves no override
            // applied.
            trackSelector.o(rendererIndex, true);
        }
    }

    /**
     * Prepares the queue with the specified provider and start index.
     */
    @Override
    public void prepare(PlaybackQueueItem queueProvider, int index, boolean autoPlay) {
        String.format("prepare: queueProvider = %s, playWhenReady = %b", queueProvider, autoPlay);
        // Any earlier deferred seek is dropped so it does not apply to the new queue.
        pendingSeekPosition = -1L;
        shouldResumeOnReady = autoPlay;
        queue.prepare(queueProvider, index);
    }

    /**
     * Indicates that the playback position has changed.
     */
    @Override
    public void g(int i) {
        String.format("onPositionDiscontinuity: %d", i);
        // Forwards the reason so that reason 0 always republishes the window even if the index did
        // not change.
        setCurrentWindow(rendererEngine.p(), i);
    }

    /**
     * Returns the duration of the currently played item, or -1 if it is live or the duration is not
     * known.
     */
    @Override
    public long getDuration() {
        // No current window or live content gives -1.
        if(currentWindowIndex < 0) {
            return -1L;
        }
        if (isLive) {
            return -1L;
        } else {
            try {
                // The engine value is only read with windows loaded; the sentinel
                // -9223372036854775807L, or an IndexOutOfBoundsException while the timeline
                // changes, falls back to the item's own duration, or -1 without an item.
                long duration = windowCount > 0 ? rendererEngine.i() : -9223372036854775807L;
                if (duration == -9223372036854775807L) {
                    PlayerQueueItem item = getCurrentItem();
                    return (item != null) ? item.getItem().getDuration() : -1L;
                }
                return duration;

            } catch (IndexOutOfBoundsException exception) {
                PlayerQueueItem item = getCurrentItem();
                return (item != null) ? item.getItem().getDuration() : -1L;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Serves callbackHandler, engineHandler and listenerHandler alike; each listener case
        // iterates a CopyOnWriteArraySet, so listeners added or removed during dispatch do not
        // disturb the loop, and an unknown code returns false.
        switch (msg.what) {
            case MSG_PLAYBACK_STATE_CHANGED:
                for (EventListener listener : listeners) {
                    listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            case MSG_ON_CONTENT_LOADED:
                for (EventListener listener : listeners) {
                    listener.onSourceLoaded(this);
                }
                return true;
            case MSG_ERROR:
                final MediaPlayerException playerException = (MediaPlayerException) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onError(this, playerException);
                }
                // Notify the delegate if the error was caused by detection of a network error.
                if (playerException.getCause() instanceof PlaybackIoException) {
                    onNetworkUnreachable();
                }
                return true;
            case MSG_POSITION_DISCONTINUITY:
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity(this, msg.arg1, msg.arg2);
                }
                return true;
            case MSG_BUFFERING_CHANGED:
                for (EventListener listener : listeners) {
                    listener.onBufferingChanged(this, msg.arg1 == 1);
                }
                return true;
            case MSG_QUEUE_ITEMS_CHANGED:
                final List queueItems = (List) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onQueueItemsChanged(this, queueItems);
                }
                return true;
            case MSG_QUEUE_CHANGED:
                final int fromIndex = msg.arg1;
                final int toIndex = msg.arg2;
                final Integer size = (Integer) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onQueueChanged(this, size, fromIndex, toIndex);
                }
                return true;
            case MSG_QUEUE_REPEAT_MODE:
                for (EventListener listener : listeners) {
                    listener.onRepeatModeChanged(this, msg.arg1);
                }
                return true;
            case MSG_QUEUE_SHUFFLE_MODE:
                for (EventListener listener : listeners) {
                    listener.onShuffleModeChanged(this, msg.arg1);
                }
                return true;
            case MSG_ENTRY_STARTED:
                for (EventListener listener : listeners) {
                    listener.onEntryStarted(this, (PlayerQueueItem) msg.obj, MessageExtras.getPosition(msg));
                }
                return true;
            case MSG_TRACK_TEXT_TRACKS:
                for (EventListener listener : listeners) {
                    listener.onTextTracksChanged(this, (List) msg.obj);
                }
                return true;
            case MSG_ENTRY_CHANGED:
                for (EventListener listener : listeners) {
                    PlayerQueueItem entry = (PlayerQueueItem) msg.obj;
                    listener.onEntryChanged(this, entry);
                }
                return true;
            case MSG_VIDEO_SIZE_CHANGED:
                for (EventListener listener : listeners) {
                    // The three arguments are the width, height and pixel ratio posted by o().
                    listener.onVolumeChanged(this, msg.arg1, msg.arg2, (Float)msg.obj);
                }
                return true;
            case MSG_ON_SEEK_STARTED:
                Pair<Long, Long> seekParams = (Pair<Long, Long>) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onSeekStarted(this, seekParams.first, seekParams.second);
                }
                return true;
            case MSG_ON_SEEK_COMPLETED:
                seekParams = (Pair<Long, Long>) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onSeekCompleted(this, seekParams.first, seekParams.second);
                }
                return true;
            case MSG_TRACK_TEXT_INFOS:
                Set<TextTrackInfo> trackInfos = (Set<TextTrackInfo>) msg.obj;
                for (EventListener listener : listeners) {
                    listener.onTextTrackInfosChanged(this, trackInfos);
                }
                return true;
            case MSG_PLAYER_LISTENER_EVENT:
                break;
            case MSG_PLAYBACK_COMPLETED:
                // Advancing runs here on the callback thread once the engine has passed from state
                // 4 to state 1.
                seekNextIfAvailable();
                break;

            case MSG_ON_DRM_ERROR:
                String message = (String) msg.obj;
                // The session is reset before the lease is refreshed, so the refreshed lease works
                // with the new session.
                config.resetDrmSession();
                playerEngine.refreshLease();
                return true;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void i(com.a.a.a.j_2 timeline, Object manifest) {

        String.format("onTimelineChanged: windowCount = %d, periodCount = %d", timeline.a(), timeline.m());
        // The window is resolved before windowCount is updated, so setCurrentWindow sees the new
        // timeline while the counters still hold old values.
        setCurrentWindow(timeline, -1);
        windowCount = timeline.a();
        isTimelineNonEmpty = !timeline.p() && rendererEngine.m();
        isLive = !timeline.p() && rendererEngine.l();
        // Content loaded is only announced when the timeline has windows and a current item
        // exists.
        if (windowCount != 0 && currentItem != null) {
            callbackHandler.obtainMessage(MSG_ON_CONTENT_LOADED).sendToTarget();
        }

    }

    @Override
    public void onItemsRangeChanged(PlaybackQueueStore playbackQueue, int fromIndex, int toIndex, int size) {
        callbackHandler.obtainMessage(MSG_QUEUE_CHANGED, fromIndex, toIndex, size)
                .sendToTarget();
    }

    @Override
    public void k(com.a.a.a.d_2 error) {
        Exception playerException;
        // Failure type defaults to 1 and each branch of error.a overrides it, for example 2 for a
        // DRM error and 0 for other branch-1 errors.
        int failureType = 1;
        switch (error.a) {
            case 0:
                playerException = error.f();
                // When the cause chain holds the matching exception and playback was requested,
                // the item is prepared again and no error is published.
                if (hasCauseOfType(playerException) && playWhenReady) {
                    shouldResumeOnReady = true;
                    applyCurrentItem();
                    return;
                } else if (!(playerException instanceof NetworkUnreachableException)){
                    seekToNextItem();
                }
                break;
            case 1:
                playerException = error.g();
                if (playerException instanceof DrmErrorException) {
                    callbackHandler.obtainMessage(MSG_ON_DRM_ERROR, playerException.getMessage())
                            .sendToTarget();
                    failureType = 2;
                } else {
                    if (playerException instanceof CodedPlaybackException) {
                        CodedPlaybackException playbackException = (CodedPlaybackException) playerException;
                        playbackException.getErrorCode();
                    }
                    failureType = 0;
                }

                // The failing item is evicted from the content loader before moving on, so it is
                // not reused from there.
                PlayerQueueItem currentItem = getCurrentItem();
                if (currentItem != null) {
                    PlayerMediaItem playbackItem = currentItem.getItem();
                    bandwidthHelper.evict(playbackItem);
                    playbackItem.getTitle();
                }

                seekToNextItem();
                break;

            case 2:
                playerException = error.i();
                failureType = 0;
                break;
            default:
                playerException = null;
                failureType = 0;
                break;
        }

        // Publishes only when the message differs from the last published error; for example two
        // errors both saying "timeout" produce one event until lastError is cleared.
        if (playerException != null
                && (lastError == null
                || !TextUtils.equals(lastError.getMessage(), playerException.getMessage()))) {
            callbackHandler.obtainMessage(
                            MSG_ERROR,
                            new MediaPlayerException(failureType, playerException))
                    .sendToTarget();
            lastError = playerException;
        }
    }

    @Override
    public void l(t4.e_2 counters) {
        // Resets the published video size to 0 x 0, so the next size report is seen as a change.
        o(0, 0, 0, 1.0F);
    }

    /**
     * Sets the player listener
     *
     * @param listener an instance of listener
     */
    @Override
    public void setListener(PlayerListener listener, Handler playerListenerHandler) {

        // Listener events already queued on the old handler are removed so they do not reach the
        // new listener.
        if (listenerHandler != null) {
            listenerHandler.removeMessages(MSG_PLAYER_LISTENER_EVENT);
        }

        this.listener = listener;

        if (listener == null) {
            listenerHandler = null;
        } else if (playerListenerHandler == null) {
            // Without a handler, events go to the calling thread's looper when it has one,
            // otherwise to the callback looper.
            Looper looper = (Looper.myLooper() != null) ? Looper.myLooper() : callbackHandler.getLooper();
            listenerHandler = new Handler(looper, this);
        } else {
            listenerHandler = new Handler(playerListenerHandler.getLooper(), this);
        }
    }

    @Override
    public void onProviderError(PlaybackQueueStore playbackQueue, PlaybackQueueItem playbackQueueItem, Exception e) {
        // Queue provider errors are published with failure type 3 and are not deduplicated through
        // lastError.
        callbackHandler.obtainMessage(
                        MSG_ERROR, new MediaPlayerException(3, e))
                .sendToTarget();
    }

    /**
     * Publishes a change of the video size.
     */
    @Override
    public void o(int width, int height, int videoScalingMode, float pixelWidthHeightRatio) {

        // A change of the pixel ratio alone is neither stored nor published.
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            videoPixelRatio = pixelWidthHeightRatio;
            callbackHandler
                    .obtainMessage(MSG_VIDEO_SIZE_CHANGED, width, height, pixelWidthHeightRatio)
                    .sendToTarget();
        }
    }

    /**
     * Returns the playback speed while playing, or 0 otherwise.
     */
    @Override
    public float getVolume() {
        // Returns 0 unless windows are loaded, the engine is in state 2 or 3, and playback is
        // requested; otherwise it reports field a of rendererEngine.d().
        if (windowCount == 0) {
            return 0;
        }
        if ((playbackState != 3 && playbackState != 2) || !playWhenReady) {
            return 0;
        }
        return rendererEngine.d().a;
    }


    /**
     * Sets an analytics listener
     *
     * @param listener an instance of AnalyticsListener
     */
    @Override
    public void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
    }

    @Override
    public boolean isLive() {
        return isLive;
    }

    @Override
    public int getCurrentWindowIndex() {
        return queue.getCurrentWindowIndex();
    }

    @Override
    public int getQueueLength() {
        return queue.getQueueLength();
    }

    @Override
    public int getNextIndex() {
        // Uses the engine window when one is current, otherwise the queue's own index, matching
        // how skips choose their starting index.
        if (currentWindowIndex != -1) {
            return queue.getNextIndex(currentWindowIndex);
        } else {
            int queuePosition = queue.getCurrentIndex();
            return queue.getNextIndex(queuePosition);
        }
    }

    @Override
    public int getPreviousIndex() {
        if (currentWindowIndex != -1) {
            return queue.getPreviousIndex(currentWindowIndex);
        } else {
            int queuePosition = queue.getCurrentIndex();
            return queue.getPreviousIndex(queuePosition);
        }
    }

    @Override
    public void onQueueReset(PlaybackQueueStore store, int index) {
        // The outgoing item's position is captured and its entry event sent before the new item is
        // prepared.
        lastPositionMs = getPosition();
        sendItemEvent(currentItem);
        applyCurrentItem();
        callbackHandler.obtainMessage(MSG_QUEUE_ITEMS_CHANGED, store.getItems()).sendToTarget();
        // Cleared so an error with the same message as one before the reset is published again.
        lastError = null;
    }

    @Override
    public boolean isShuffled() {
        return queue.isShuffled();
    }

    @Override
    public boolean hasNext() {
        return queue.hasNext();
    }

    @Override
    public void onNetworkUnreachable() {
        // A deferred seek is dropped and the outgoing item's entry event carries the position
        // captured here.
        pendingSeekPosition = -1L;
        lastPositionMs = getPosition();

        sendItemEvent(currentItem);
        rendererEngine.e();

        if (isPlayable()) {
            ItemPositionStore.savePosition(
                    config,
                    currentWindowStartTime,
                    lastPositionMs);

            // The saved position also becomes the start position, so the next prepare resumes
            // where playback stopped.
            pendingStartPosition = lastPositionMs;
        }
    }

    @Override
    public void r(m_2 trackGroups, q5.f_2 trackSelections) {
        long playbackPosition = getPosition();
        // Only moves forward, so an earlier position reported during a track change does not
        // overwrite a later one.
        if (playbackPosition > lastPositionMs) {
            lastPositionMs = playbackPosition;
        }
        updateTextTracks();
    }

    @Override
    public void onRepeatModeChanged(PlaybackQueueStore store, int repeatMode) {
        callbackHandler.obtainMessage(MSG_QUEUE_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void onShuffleChanged(PlaybackQueueStore store, int shuffleMode) {
        callbackHandler.obtainMessage(MSG_QUEUE_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
    }

    @Override
    public void onMetadata(List<Object> results) {
        // Posted only while a listener is set; setListener creates listenerHandler whenever the
        // listener is non-null.
        if (listener != null) {
            listenerHandler.obtainMessage(MSG_PLAYER_LISTENER_EVENT, results).sendToTarget();
        }
    }

    @Override
    public void onQueueError(PlaybackQueueStore playbackQueue, Exception e) {
        callbackHandler.obtainMessage(MSG_ERROR, new MediaPlayerException(3, e)).sendToTarget();
    }

    @Override
    public void onPositionChanged(PlaybackQueueStore playbackQueue, int index) {

        int newIndex = playbackQueue.getCurrentIndex();
        long startTime = playbackQueue.getItemId(newIndex);
        // No current index clears the item and the window; reason 7 only updates the item id and
        // passes shouldResumeOnReady to the engine.
        if (newIndex == -1) {
            currentItem = null;
            rendererEngine.e();
            setCurrentWindow(com.a.a.a.j_2.a, -1);
        } else if (index == 7) {
            currentWindowStartTime = startTime;
            rendererEngine.a(shouldResumeOnReady);
        } else if (startTime != currentWindowStartTime) {
            if (newIndex >= 0 && newIndex < windowCount) {
                rendererEngine.b(newIndex);
            }
        }

        callbackHandler.obtainMessage(MSG_QUEUE_ITEMS_CHANGED, playbackQueue.getItems()).sendToTarget();
    }

    @Override
    public void onEntryAdded(PlaybackQueueStore playbackQueue, PlayerQueueItem playbackQueueItem) {
        // Only an added entry with the current item's id is published, as a change of the current
        // entry.
        if (playbackQueueItem.getId() == currentWindowStartTime) {
            callbackHandler.obtainMessage(MSG_ENTRY_CHANGED, playbackQueueItem).sendToTarget();
        }
    }

    @Override
    public void seekToPosition(long position) {
        String.format("seekToPosition: %d", position);
        if (isPlayable()) {
            // The target is clamped between 0 and the engine duration that getDuration reports;
            // for example 500000 with a duration of 200000 seeks to 200000, and -10 seeks to 0.
            long target = Math.max(0L, Math.min(position, rendererEngine.i()));
            long startTime = rendererEngine.j();
            lastReportedPosition = startTime;
            lastSeekTarget = target;
            callbackHandler
                    .obtainMessage(MSG_ON_SEEK_STARTED, Pair.create(startTime, lastSeekTarget))
                    .sendToTarget();
            rendererEngine.a(target);
        } else if (windowCount == 0) {
            pendingSeekPosition = position;
        }
    }

    @Override
    public void loadQueue(PlaybackQueueItem queueProvider, int index) {
        queue.prepare(queueProvider, index);
    }

    @Override
    public long getPosition() {
        // Returns -1 when nothing is loaded, for live content, for the sentinel
        // -9223372036854775807L, or when the engine throws IndexOutOfBoundsException while the
        // timeline changes.
        if (windowCount == 0) {
            return -1L;
        }
        if (isLive) {
            return -1L;
        }
        try {
            long position = rendererEngine.j();
            if (position != -9223372036854775807L) {
                return position;
            }
        } catch (IndexOutOfBoundsException exception) {
            // The position is unknown while the timeline is being replaced.
        }
        return -1L;
    }

    @Override
    public void removeQueueItem(long itemId) {
        queue.removeItem(itemId);
    }

    @Override
    public void seekToItem(long itemId) {
        // Unknown ids are ignored; a found id goes through setPlaybackIndex, so unplayable items
        // are searched past as there.
        int index = queue.indexOf(itemId);
        if (index != -1) {
            setPlaybackIndex(index);
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // The queue keeps the raw mode while the engine gets the mapped one, so any mode other
        // than 1 or 2 reaches the engine as 0.
        queue.setRepeatMode(repeatMode);
        rendererEngine.a(toRepeatMode(repeatMode));
    }

    @Override
    public int getCurrentIndex() {
        return currentWindowIndex;
    }

    @Override
    public PlayerQueueItem getItemAt(int index) {
        return queue.getItem(index);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void moveQueueItem(long itemId, long targetItemId, int position) {
        queue.moveItem(itemId, targetItemId, position);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        queue.setShuffleMode(shuffleMode);
        // The queue keeps the raw mode; the engine only gets true for mode 1.
        rendererEngine.b(shuffleMode == 1);
    }

    @Override
    public void updateCurrentItem(int value) {
        // Updates the engine's current window when one exists, otherwise the queue's current
        // index.
        int index = currentWindowIndex != -1 ? currentWindowIndex : queue.getCurrentIndex();
        queue.updateItem(index, value);
    }

    @Override
    public int getPlaybackState() {
        return toPlaybackState(playbackState, playWhenReady);
    }

    /**
     * Moves playback by the specified offset relative to the current index.
     */
    @Override
    public void skipByOffset(int offset) {
        // A zero offset returns before any event or state change.
        if (offset == 0) {
            return;
        }
        boolean useEngine = currentWindowIndex != -1 && playbackState != 1;
        int fromIndex =
                useEngine
                        ? currentWindowIndex
                        : queue.getCurrentIndex();
        // For example from index 3 with offset -1, index 2 is resolved, and if it is unplayable
        // the previous playable index before it is used.
        int newIndex = queue.resolveIndex(fromIndex + offset);
        if (!queue.isIndexPlayable(newIndex)) {
            if (offset > 0) {
                newIndex = queue.getNextIndex(newIndex);
            } else {
                newIndex = queue.getPreviousIndex(newIndex);
            }
        }

        // As in setPlaybackIndex, an unchanged or missing target keeps any pending seek.
        if (newIndex != fromIndex && newIndex != -1) {

            if (useEngine) {
                lastPositionMs = getPosition();
                rendererEngine.b(newIndex);
            } else {
                queue.setCurrentIndex(newIndex);
                currentWindowStartTime = queue.getItemId(newIndex);
                currentItem = queue.getItem(newIndex);

                callbackHandler
                        .obtainMessage(MSG_POSITION_DISCONTINUITY, fromIndex, newIndex)
                        .sendToTarget();
                callbackHandler.obtainMessage(MSG_QUEUE_ITEMS_CHANGED, queue.getItems()).sendToTarget();
            }
            pendingSeekPosition = -1L;
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        Float value = volume;
        // One message per renderer whose o() returns 1, each carrying code 2 and the volume as a
        // Float; the array size relies on the count taken at construction.
        com.a.a.a.a_2.b_2[] messages = new com.a.a.a.a_2.b_2[audioRendererCount];
        int count = 0;
        for (com.a.a.a.i_2 renderer : renderers) {
            if (renderer.o() == 1) {
                messages[count++] =
                        new com.a.a.a.a_2.b_2(renderer, 2, value);
            }
        }
        rendererEngine.d(messages);
    }

    /**
     * Sets the {@link Surface} onto which video will be rendered.
     *
     * @param videoSurface The surface to render.
     */
    @Override
    public void setVideoSurface(Surface videoSurface) {
        // One message per renderer whose o() returns 2, each carrying code 1 and the surface,
        // which may be null.
        com.a.a.a.a_2.b_2[] messages = new com.a.a.a.a_2.b_2[videoRendererCount];
        int count = 0;
        for (com.a.a.a.i_2 renderer : renderers) {
            if (renderer.o() == 2) {
                messages[count++] =
                        new com.a.a.a.a_2.b_2(renderer, 1, videoSurface);
            }
        }
        // Replacing a different non-null surface goes through rendererEngine.c; a first surface or
        // the same one uses rendererEngine.d.
        if (this.videoSurface != null && this.videoSurface != videoSurface) {
            rendererEngine.c(messages);
        } else {
            rendererEngine.d(messages);
        }
        this.videoSurface = videoSurface;
    }

    @Override
    public void reportPlayback(PlaybackReport report, int success) {

        queue.reportPlayback(report, success);
    }

    @Override
    public void a(boolean playWhenReady, int state) {

        String.format("onPlayerStateChanged: playWhenReady = %b, state = %s", playWhenReady,
                stateName(state));

        // Reaching state 3 while playing clears lastError, so a repeated error message is
        // published again later.
        if(playWhenReady && state == 3) {
            lastError = null;
        }

        if (this.playWhenReady != playWhenReady || this.playbackState != state) {
            // Entering state 4 sends the finished item's entry event with its position, clears
            // that position and calls rendererEngine.e; a repeat of state 4 does nothing.
            if (state == 4) {
                if (this.playbackState != state) {
                    lastPositionMs = getPosition();
                    sendItemEvent(currentItem);
                    lastPositionMs = -1L;
                    rendererEngine.e();
                }
            } else {
                // States are compared after mapping, so changes that map to the same public state,
                // such as 2 to 3 while playing, post no state event.
                int oldState = toPlaybackState(this.playbackState, this.playWhenReady);
                int newState = toPlaybackState(state, playWhenReady);

                if (oldState != newState) {
                    callbackHandler.obtainMessage(MSG_PLAYBACK_STATE_CHANGED, oldState, newState)
                            .sendToTarget();
                }
                // Buffering is reported as 1 on entering state 2 and 0 on leaving it.
                if (this.playbackState == 2
                        || state == 2) {
                    if(this.playbackState != state) {
                        int bufferingState = state == 2 ? 1 : 0;
                        callbackHandler
                                .obtainMessage(MSG_BUFFERING_CHANGED, bufferingState, 0)
                                .sendToTarget();
                    }
                }
                // State 1 clears the loaded windows, so play prepares again; coming from state 4
                // it also schedules the move to the restart index.
                if (state == 1) {
                    windowCount = 0;
                    isTimelineNonEmpty = false;
                    isLive = false;

                    if(this.playbackState == 4) {
                        callbackHandler.sendEmptyMessage(MSG_PLAYBACK_COMPLETED);
                    }
                }
            }

            // Stored only after all comparisons, since each one above reads the previous values.
            this.playWhenReady = playWhenReady;
            this.playbackState = state;

        }
    }

    @Override
    public void onTextTracksAvailable(List<TextTrackGroup> groups) {
        callbackHandler.obtainMessage(MSG_TRACK_TEXT_TRACKS, groups).sendToTarget();
    }

    @Override
    public void onError(int statusCode, String statusStr) {

        // Status 3770 is published with failure type 6 and the item id as extra info; any other
        // status uses failure type 0; neither is deduplicated through lastError.
        if (statusCode == 3770) {

            MediaPlayerException playerException = new MediaPlayerException(6,
                    new ErrorConditionException("ERROR 3770 acquiring playback lease code: for item " + statusStr,
                            statusCode)
            );
            playerException.putInfo("itemId", statusStr);
            callbackHandler.obtainMessage(MSG_ERROR, playerException).sendToTarget();
            return;
        }

        MediaPlayerException playerException = new MediaPlayerException(0,
                new ErrorConditionException("ERROR MSG: " + statusStr, statusCode)
        );
        callbackHandler.obtainMessage(MSG_ERROR, playerException).sendToTarget();
    }
}
