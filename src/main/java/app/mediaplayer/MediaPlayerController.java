/*
 * Runs a Player on its own handler thread and passes the Player's events to registered listeners
 * on the caller's looper. Public commands such as play, pause and skipTo only post messages to
 * playbackHandler, and player callbacks post messages to eventHandler. Both handlers share
 * handleMessage, which either runs the command or sends the event to every listener. Around
 * playback it manages audio focus, the noisy-audio receiver and the wake and Wi-Fi locks: they are
 * taken when playback starts and given up on pause, stop, release or a move to the stopped state.
 */
package app.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.queue.a_2;

import player.PlaybackDataSource;
import player.PlaybackDataSources;
import player.Player;
import player.PlayerListener;
import player.PlayerSettings;
import player.Players;

import tracks.Track;
import util.MessageTimes;
import queue.QueueEntry;
import queue.QueueState;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class MediaPlayerController implements AudioManager.OnAudioFocusChangeListener, Handler.Callback, Player.Callback, PlaybackController
{
	static
	{
		// Set in a static block so the JavaCPP memory properties are in place before any
		// controller is constructed.
		System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
		System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
	}

    /**
     * Codes 1 to 18 and 33 to 35 act on the player, and 19 to 32 carry player events to listeners.
     * Both groups go through the same handleMessage switch, so every value must stay unique.
     */
    private static final int MSG_PREPARE = 1;
    private static final int MSG_PLAY = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_AUDIO_SESSION = 4;
    private static final int MSG_SEEK = 5;
    private static final int MSG_SKIP_TO = 6;
    private static final int MSG_SHUFFLE = 7;
    private static final int MSG_STOP = 8;
    private static final int MSG_RELEASE = 9;
    private static final int MSG_AUDIO_FOCUS = 10;
    private static final int MSG_AUTO_PAUSE = 11;
    private static final int MSG_SEEK_TO = 12;
    private static final int MSG_ENQUEUE = 13;
    private static final int MSG_TIME_OFFSET = 14;
    private static final int MSG_PLAYBACK_RANGE = 15;
    private static final int MSG_VIDEO_SURFACE = 16;
    private static final int MSG_REPEAT_MODE = 17;
    private static final int MSG_OPEN = 18;
    private static final int MSG_PLAYBACK_STATE = 19;
    private static final int MSG_PLAYBACK_COMPLETE = 20;
    private static final int MSG_BUFFERING = 21;
    private static final int MSG_ITEM_CHANGING = 22;
    private static final int MSG_QUEUE_UPDATED = 23;
    private static final int MSG_SESSION_UPDATED = 24;
    private static final int MSG_ITEM_SKIPPED = 25;
    private static final int MSG_PLAYBACK_INDEX = 26;
    private static final int MSG_ITEM_CHANGED = 27;
    private static final int MSG_ITEM_POS_CHANGED = 28;
    private static final int MSG_STREAM_VOLUME_CHANGED = 29;
    private static final int MSG_QUEUE_CHANGED = 30;
    private static final int MSG_PLAYBACK_ERROR = 31;
    private static final int MSG_SESSION_OPEN = 32;
    private static final int MSG_SET_LISTENER = 33;
    private static final int MSG_SET_QUEUE_ITEM = 34;
    private static final int MSG_DEBUG = 35;

    private final HandlerThread handlerThread;
    private final Handler playbackHandler;
    private final Handler eventHandler;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the event loop
     * iterates; a listener added twice is kept once.
     */
    private final Set<Listener> listeners;
    /**
     * Opened by open() on the playback thread, which releases any thread waiting on it.
     */
    private final ConditionVariable readyCondition;
    private final AudioManager audioManager;
    private final AudioNoisyReceiver noisyReceiver;
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final PlaybackDataSource playerEngine;
    private final Player player;

    /**
     * Set when focus is lost for a short time while playing, so the next focus gain restarts
     * playback.
     */
    private boolean resumeOnFocusGain;
    /**
     * Holds AUDIOFOCUS_GAIN, AUDIOFOCUS_NONE or one of the values written on a transient loss.
     * requestAudioFocus skips the system call while it is AUDIOFOCUS_GAIN, and abandonAudioFocus
     * skips it while it is AUDIOFOCUS_NONE.
     */
    private int audioFocusState;

	@SuppressLint("WifiManagerPotentialLeak")
    MediaPlayerController( Context context, Handler eventHandler )
    {
        // Commands run on this thread, so the player calls made from the command branches of
        // handleMessage run one after another.
        this.handlerThread = new HandlerThread("MediaPlayerController:Handler", 2);
        this.handlerThread.start();
        this.playbackHandler = new Handler(handlerThread.getLooper(), this);
        // Reuses the caller's looper but routes messages to this class's handleMessage, so
        // listener callbacks arrive on the caller's thread.
        this.eventHandler = new Handler(eventHandler.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        this.readyCondition = new ConditionVariable();

        Context appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.audioFocusState = AudioManager.AUDIOFOCUS_NONE;
        this.resumeOnFocusGain = false;
        // Bound to playbackHandler, so its onReceive and the MSG_PAUSE it posts both stay on the
        // playback thread.
        this.noisyReceiver = new AudioNoisyReceiver(appContext, playbackHandler, this);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppleMusicPlayback");
        // Not reference-counted, so one release undoes any number of acquires; acquireLocks and
        // releaseLocks also check isHeld before acting.
        this.wakeLock.setReferenceCounted(false);

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppleMusicPlayback");
        this.wifiLock.setReferenceCounted(false);

	    this.playerEngine = PlaybackDataSources.create(appContext);
	    this.player = Players.create(playerEngine, playbackHandler);
	    // Registers this controller for the player's state, queue, buffering and error callbacks.
	    this.player.addCallback(this);
	    this.player.addCallback(new com.apple.android.music.playback.reporting.c_2(playerEngine));
    }

    /**
     * Handles MSG_OPEN. It opens the player, posts MSG_SESSION_OPEN so listeners get onPlayerReady
     * on the event looper, and then opens readyCondition for any thread blocked on it.
     */
    private void open()
    {
        player.open();

        eventHandler.obtainMessage(MSG_SESSION_OPEN).sendToTarget();

        readyCondition.open();
    }

    /**
     * The private setters below are the command-side targets of handleMessage and only forward to
     * the player on the playback thread.
     */
    private void setAudioSession( int sessionId )
    {
    	player.setAudioSession(sessionId);
    }

    private void seekTo( long val )
    {
    	player.seekTo(val);
    }

    private void setPlaybackRange( long position, long start, int end )
    {
    	player.setPlaybackRange(position, start, end);
    }

    private void setVideoSurface( Surface surface )
    {
        player.setVideoSurface(surface);
    }

    private void enqueue( a_2 item, int index )
    {
        player.enqueue(item, index);
    }

    /**
     * Handles MSG_PREPARE. Playback starts on prepare only when autoPlay is set and focus is
     * granted, in which case the receiver, the locks and full volume are set up as in
     * playWithFocus. If focus is denied the item is still prepared, only without playing: autoPlay
     * true with a refused request ends in prepare(item, startIndex, false).
     */
    private void load( a_2 item, int startIndex, boolean autoPlay )
    {
        if (autoPlay && requestAudioFocus() )
        {
            noisyReceiver.register();

            acquireLocks();

            player.setVolume(1.0f);

            player.prepare(item, startIndex, true);
        }
        else
        {
            player.prepare(item, startIndex, false);
        }
    }

    private void setListener( PlayerListener listener, Handler handler )
    {
    	player.setListener(listener, handler);
    }

	private void setQueueItem( QueueState queueState )
	{
		player.setQueueState(queueState);
	}

	/**
	 * Without focus nothing happens, so a play request is ignored while focus cannot be obtained.
	 * The volume is reset to 1.0 in case an earlier duck lowered it to 0.2.
	 */
	private void playWithFocus()
    {
        if (requestAudioFocus())
        {
            noisyReceiver.register();

            acquireLocks();

            player.setVolume(1.0f);

            player.play();
        }
    }

    private void skipToIndex( int index )
    {
        player.skipToIndex(index);
    }

    private void seekToPosition( long position )
    {
        player.seekToPosition(position);
    }

    /**
     * Gives up the receiver and the locks but keeps audio focus. Focus is abandoned only through
     * releaseAudioResources, that is on stop, release, auto-pause stop or a move to state 0.
     */
    private void pausePlayback()
    {
        noisyReceiver.unregister();

        releaseLocks();

        player.pause();
    }

    private void setShuffleMode( int shuffleMode )
    {
        player.setShuffleMode(shuffleMode);
    }

    private void setTimeOffset( long timeOffset )
    {
        player.setTimeOffset(timeOffset);
    }

    private void stopPlayback()
    {
        releaseAudioResources();

        player.stop();
    }

    private void setRepeatMode( int repeatMode )
    {
        player.setRepeatMode(repeatMode);
    }

    /**
     * The player is released before the handler thread quits. After the quit, messages posted to
     * playbackHandler are not delivered.
     */
    private void releasePlayer()
    {
        releaseAudioResources();

        player.release();

        handlerThread.quit();
    }

    /**
     * Runs on the playback thread via MSG_AUDIO_FOCUS. Permanent loss marks focus as none and
     * pauses. A transient loss pauses and records whether the player was playing, so a later gain
     * can call playWithFocus. A duckable loss only lowers the volume to 0.2, and a gain sets it
     * back to 1.0. Any other change value is ignored.
     */
    private void onAudioFocusChanged( int change )
    {
        switch (change)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            {
                audioFocusState = AudioManager.AUDIOFOCUS_GAIN;

                player.setVolume(1.0f);

                if (resumeOnFocusGain)
                {
                    resumeOnFocusGain = false;

                    // audioFocusState is already AUDIOFOCUS_GAIN at this point, so
                    // requestAudioFocus returns true without making another system request.
                    playWithFocus();
                }

                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS:
            {
                audioFocusState = AudioManager.AUDIOFOCUS_NONE;

                pausePlayback();

                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            {
                audioFocusState = 3;

                // State 1 is PLAYING per stateToString, so a player that was already paused stays
                // paused when focus returns.
                resumeOnFocusGain = (player.getPlaybackState() == 1);

                pausePlayback();

                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            {
                audioFocusState = 2;

                player.setVolume(0.2f);

                break;
            }
        }
    }

    /**
     * Used only to build the state-change text; any value other than 0, 1 or 2 maps to an empty
     * string.
     */
    private static String stateToString( int playbackState )
    {
        switch (playbackState)
        {
            case 0:
            {
                return "STOPPED";
            }
            case 1:
            {
                return "PLAYING";
            }
            case 2:
            {
                return "PAUSED";
            }
        }

        return "";
    }

    /**
     * Returns true while focus is held. In any other state, including those written on a transient
     * loss, it asks the system again. On API 26 and later it uses an AudioFocusRequest whose
     * callbacks go to playbackHandler; below that it uses the legacy stream call. Any result other
     * than AUDIOFOCUS_REQUEST_GRANTED, such as a delayed grant, leaves the state at
     * AUDIOFOCUS_NONE.
     */
    private boolean requestAudioFocus()
    {
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN)
        {
            int focus;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC).build();

                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(this, playbackHandler)
                        .build();

                focus = audioManager.requestAudioFocus(focusRequest);
            }
            else
            {
                focus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            audioFocusState = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_NONE;
        }

        return (audioFocusState == AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Clears the state only when the system confirms the release. On any other result the state
     * keeps its value, so the next call tries again.
     */
    private void abandonAudioFocus()
    {
        if (audioFocusState != AudioManager.AUDIOFOCUS_NONE)
        {
            int result = audioManager.abandonAudioFocus(this);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                audioFocusState = AudioManager.AUDIOFOCUS_NONE;
            }
        }
    }

    @SuppressLint("WakelockTimeout")
    private void acquireLocks()
    {
        if (!wifiLock.isHeld())
        {
            wifiLock.acquire();
        }

        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
    }

    private void releaseLocks()
    {
        if (wifiLock.isHeld())
        {
            wifiLock.release();
        }

        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /**
     * Shared teardown for stop, release and the stopped state: abandon focus, stop listening for
     * noisy audio and drop both locks.
     */
    private void releaseAudioResources()
    {
        abandonAudioFocus();

        noisyReceiver.unregister();

        releaseLocks();
    }

    /**
     * Message args hold only ints, so the long position travels through MessageTimes and is read
     * back with getTime in the MSG_ITEM_POS_CHANGED branch.
     */
    @Override
	public void onItemPositionChanged( Player player, QueueEntry entry, long position )
	{
		Message out = eventHandler.obtainMessage(MSG_ITEM_POS_CHANGED, entry);
		MessageTimes.setTime(out, position);
		out.sendToTarget();
	}

	/**
	 * Read from the player directly on the calling thread rather than through a message, as are
	 * getCurrentIndex, getPlaybackState, getVolume and getDuration.
	 */
	@Override
	public boolean isPrepared()
	{
		return player.isPrepared();
	}

	@Override
	public void onQueueChanged( Player player, Set<QueueState> playbackQueue )
	{
		eventHandler.obtainMessage(MSG_QUEUE_CHANGED, playbackQueue).sendToTarget();
	}

	/**
	 * Always starts from index 1 and passes preserveTimeout on as the playWhenReady flag of
	 * prepareProvider.
	 */
	@Override
	public void prepare( a_2 item, boolean preserveTimeout )
	{
		prepareProvider(item, 1, preserveTimeout);
	}

	@Override
	public int getCurrentIndex()
	{
		return player.getCurrentIndex();
	}

	/**
	 * Repeat mode travels in arg1: 1 here and -1 from disableRepeat, both passed unchanged to
	 * setRepeatMode.
	 */
	@Override
	public void enableRepeat()
	{
		playbackHandler.obtainMessage(MSG_REPEAT_MODE, 1, 0).sendToTarget();
	}

	@Override
	public void onItemChange( Player player, QueueEntry entry )
	{
		eventHandler.obtainMessage(MSG_ITEM_CHANGED, entry).sendToTarget();
	}

	/**
	 * A previous index of -1 from the player means there is no previous item; hasNext applies the
	 * same rule to the next index.
	 */
	@Override
	public boolean hasPrevious()
	{
		return player.getPreviousIndex() != -1;
	}

	/**
	 * On a move to state 0 (STOPPED), focus, the noisy receiver and the locks are released before
	 * listeners hear of the change. Both states travel to listeners as arg1 and arg2.
	 */
	@Override
	public void onPlaybackStateChanged( Player player, int oldState, int newState )
	{
		String msg = String.format("onPlaybackStateChanged: %s \u2192 %s", stateToString(oldState), stateToString(newState));

		if (newState == 0)
		{
			releaseAudioResources();
		}

		eventHandler.obtainMessage(MSG_PLAYBACK_STATE, oldState, newState).sendToTarget();
	}

	@Override
	public void onBufferingChanged( Player player, boolean buffering )
	{
		String msg = String.format("onBufferingStateChanged: %b", buffering);

		// The boolean is encoded as 1 or 0 in arg1 and decoded again in the MSG_BUFFERING branch.
		eventHandler.obtainMessage(MSG_BUFFERING, buffering ? 1 : 0, 0).sendToTarget();
	}

    /**
     * A null provider is ignored. Otherwise the flag goes in arg1, startIndex in arg2 and the
     * provider in obj. For example, startIndex 3 with playWhenReady true becomes MSG_PREPARE with
     * (1, 3), which load receives as (provider, 3, true).
     */
    public void prepareProvider( a_2 provider, int startIndex, boolean playWhenReady )
    {
        if (provider == null)
        {
            return;
        }

        String msg = String.format("prepare: provider = %s, playWhenReady = %b", provider, playWhenReady);

        playbackHandler.obtainMessage(MSG_PREPARE, playWhenReady ? 1 : 0, startIndex, provider).sendToTarget();
    }

	@Override
	public void onBufferProgress( Player player, long bufferDuration, long position )
	{

	}

	@Override
	public void onIndexChanged( Player player, int index )
	{
		eventHandler.obtainMessage(MSG_PLAYBACK_INDEX, index, 0).sendToTarget();
	}

	@Override
	public void onPlayerError( Player player, MediaPlayerException error )
	{
		eventHandler.obtainMessage(MSG_PLAYBACK_ERROR, error).sendToTarget();
	}

	@Override
	public void onProgress( Player player, long bufferedPosition, long position )
	{

	}

	/**
	 * Looks up both entries at once and posts them as one Pair, so listeners get the outgoing and
	 * incoming items together through onCurrentItemChanged.
	 */
	@Override
	public void onQueueIndexChanged( Player player, int oldIndex, int newIndex )
	{
		String msg = String.format("onPlaybackIndexChanged: %d \u2192 %d", oldIndex, newIndex);

		Pair<QueueEntry, QueueEntry> entries = Pair.create(player.getItemAt(oldIndex), player.getItemAt(newIndex));
		eventHandler.obtainMessage(MSG_ITEM_CHANGING, entries).sendToTarget();
	}

	@Override
	public void onPlaybackComplete( Player player )
	{
		eventHandler.obtainMessage(MSG_PLAYBACK_COMPLETE).sendToTarget();
	}

	@Override
	public void onTracksChanged( Player player, List<Track> selectedTracks )
	{

	}

	@Override
	public int getPlaybackState()
	{
		return player.getPlaybackState();
	}

	/**
	 * Focus callbacks are posted to playbackHandler, so focus handling runs in order with the
	 * other commands on the playback thread.
	 */
	@Override
	public void onAudioFocusChange( int change )
	{
		playbackHandler.obtainMessage(MSG_AUDIO_FOCUS, change, 0).sendToTarget();
	}

	@Override
	public boolean isPreparing()
	{
		return player.isPreparing();
	}

	/**
	 * Public commands only queue a message and return; the work happens later on the playback
	 * thread in handleMessage.
	 */
	@Override
	public void pause()
	{
		playbackHandler.sendEmptyMessage(MSG_PAUSE);
	}

	@Override
	public void play()
	{
		playbackHandler.sendEmptyMessage(MSG_PLAY);
	}

	@Override
	public void skipTo( int index )
	{
		playbackHandler.obtainMessage(MSG_SKIP_TO, index, 0).sendToTarget();
	}

	@Override
	public void removeListener( Listener listener )
	{
		if (listener == null)
		{
			return;
		}

		listeners.remove(listener);
	}

	/**
	 * Once MSG_RELEASE is handled the playback thread quits, so commands sent after that are not
	 * carried out.
	 */
	@Override
	public void release()
	{
		playbackHandler.sendEmptyMessage(MSG_RELEASE);
	}

	@Override
	public boolean hasNext()
	{
		return player.getNextIndex() != -1;
	}

	@Override
	public void stop()
	{
		playbackHandler.sendEmptyMessage(MSG_STOP);
	}

	@Override
	public void setShuffle( int shuffleMode )
	{
		playbackHandler.obtainMessage(MSG_SHUFFLE, shuffleMode, 0).sendToTarget();
	}

	@Override
	public float getVolume()
	{
		return player.getVolume();
	}

	/**
	 * The float volume is boxed into obj because arg1 and arg2 already carry the stream mode and
	 * index.
	 */
	@Override
	public void onVolumeChanged( Player player, int streamMode, int streamIndex, float streamVolume )
	{
		eventHandler.obtainMessage(MSG_STREAM_VOLUME_CHANGED, streamMode, streamIndex, streamVolume).sendToTarget();
	}

	/**
	 * streamType and sessionId go in arg1 and arg2, and state is boxed in obj. The
	 * MSG_SESSION_UPDATED branch passes obj first, then arg1, then arg2.
	 */
	@Override
	public void onSessionUpdated( Player player, int streamType, int sessionId, int state )
	{
		eventHandler.obtainMessage(MSG_SESSION_UPDATED, streamType, sessionId, state).sendToTarget();
	}

	@Override
	public void onQueueUpdated( Player player, List<QueueEntry> queueEntries )
	{
		eventHandler.obtainMessage(MSG_QUEUE_UPDATED, queueEntries).sendToTarget();
	}

	@Override
	public void onSkipped( Player player, int index )
	{
		eventHandler.obtainMessage(MSG_ITEM_SKIPPED, index, 0).sendToTarget();
	}

	@Override
	public void disableRepeat()
	{
		playbackHandler.obtainMessage(MSG_REPEAT_MODE, -1, 0).sendToTarget();
	}

	@Override
	public int getDuration()
	{
		return player.getDuration();
	}

	/**
	 * Serves both handlers: command codes arrive on the playback thread and event codes on the
	 * event looper, and every branch handled here returns true. Unknown codes return false, so the
	 * Handler falls back to its own handleMessage.
	 */
	@Override
	public boolean handleMessage( Message msg )
	{
		switch (msg.what)
		{
            case MSG_RELEASE:
            {
                releasePlayer();

                return true;
            }
            case MSG_PREPARE:
            {
                // Unpacks what prepareProvider packed: arg1 is the play flag, arg2 the start index
                // and obj the item.
                a_2 queueItem = (a_2) msg.obj;

                load(queueItem, msg.arg2, (msg.arg1 == 1));

                return true;
            }
            case MSG_PLAY:
            {
                playWithFocus();

                return true;
            }
            case MSG_SKIP_TO:
            {
                skipToIndex(msg.arg1);

                return true;
            }
            case MSG_PAUSE:
            {
                pausePlayback();

                return true;
            }
            case MSG_SEEK:
            {
                seekToPosition(MessageTimes.getTime(msg));

                return true;
            }
            case MSG_SEEK_TO:
            {
                seekTo(MessageTimes.getTime(msg));

                return true;
            }
            case MSG_REPEAT_MODE:
            {
                setRepeatMode(msg.arg1);

                return true;
            }
            case MSG_SHUFFLE:
            {
                setShuffleMode(msg.arg1);

                return true;
            }
            case MSG_STOP:
            {
                stopPlayback();

                return true;
            }
            case MSG_PLAYBACK_RANGE:
            {
	            // The position travels through MessageTimes, and the start and end travel in the
	            // Pair in obj, matching the parameter order of setPlaybackRange.
	            Pair<Long, Integer> range = (Pair) msg.obj;
	            setPlaybackRange(MessageTimes.getTime(msg), range.first, range.second);

                return true;
            }
            case MSG_VIDEO_SURFACE:
            {
                setVideoSurface((Surface) msg.obj);

                return true;
            }
            case MSG_OPEN:
            {
                open();

                return true;
            }
            case MSG_AUDIO_FOCUS:
            {
                onAudioFocusChanged(msg.arg1);

                return true;
            }
            case MSG_AUDIO_SESSION:
            {
                setAudioSession(msg.arg1);

                return true;
            }
            case MSG_TIME_OFFSET:
            {
                long timeOffset = MessageTimes.getTime(msg);

                setTimeOffset(timeOffset);

                return true;
            }
            case MSG_ENQUEUE:
            {
                a_2 queueItem = (a_2) msg.obj;

                enqueue(queueItem, msg.arg1);

                return true;
            }
            case MSG_SET_LISTENER:
            {
                // A null pair is skipped, so the player's listener is left unchanged.
                Pair<PlayerListener, Handler> listenerPair = (Pair) msg.obj;

                if (listenerPair != null)
                {
                    setListener(listenerPair.first, listenerPair.second);
                }

                return true;
            }
            case MSG_SET_QUEUE_ITEM:
			{
				QueueState queueState = (QueueState) msg.obj;

				setQueueItem(queueState);

				return true;
			}
            case MSG_DEBUG:
	        {
				player.applySettings((PlayerSettings) msg.obj);

				return true;
	        }
            // Stops and releases audio resources only when the player is not in state 1 (PLAYING);
            // a playing player is left alone.
            case MSG_AUTO_PAUSE:
            {
                if (player.getPlaybackState() != 1)
                {
                    stopPlayback();
                }

                return true;
            }
            case MSG_BUFFERING:
            {
                boolean buffering = (msg.arg1 == 1);

                // Listener loops run on the event looper, and each event reaches every listener
                // that was registered when the iteration started.
                for (Listener listener : listeners)
                {
                    listener.onBufferingStateChanged(this, buffering);
                }

                return true;
            }
            case MSG_PLAYBACK_INDEX:
            {
                int index = msg.arg1;

                for (Listener listener : listeners)
                {
                    listener.onIndexChanged(this, index);
                }

                return true;
            }
            case MSG_PLAYBACK_STATE:
            {
                int fromState = msg.arg1;
                int toState = msg.arg2;

                for (Listener listener : listeners)
                {
                    listener.onPlaybackStateChanged(this, fromState, toState);
                }

                return true;
            }
            case MSG_SESSION_UPDATED:
            {
                for (Listener listener : listeners)
                {
                    listener.onSessionUpdated(this, (Integer) msg.obj, msg.arg1, msg.arg2);
                }

                return true;
            }
            case MSG_STREAM_VOLUME_CHANGED:
            {
                // Volume changes are not forwarded to listeners
                for (Listener listener : listeners)
                {
                    ((Float) msg.obj).floatValue();
                }

                return true;
            }
            case MSG_ITEM_CHANGING:
            {
                Pair<QueueEntry, QueueEntry> entries = (Pair) msg.obj;

                for (Listener listener : listeners)
                {
                    listener.onCurrentItemChanged(this, entries.first, entries.second);
                }

                return true;
            }
            case MSG_ITEM_CHANGED:
            {
                QueueEntry queueEntry = (QueueEntry) msg.obj;

                for (Listener listener : listeners)
                {
                    listener.onItemChanged(this, queueEntry);
                }

                return true;
            }
            case MSG_QUEUE_CHANGED:
            {
                for (Listener listener : listeners)
                {
                }

                return true;
            }
            case MSG_ITEM_SKIPPED:
            {
                int index = msg.arg1;

                for (Listener listener : listeners)
                {
                    listener.onSkipped(this, index);
                }

                return true;
            }
            case MSG_PLAYBACK_COMPLETE:
            {
                for (Listener listener : listeners)
                {
                    listener.onPlaybackComplete(this);
                }

                return true;
            }
            case MSG_SESSION_OPEN:
            {
                for (Listener listener : listeners)
                {
                    listener.onPlayerReady(this);
                }

                return true;
            }
            case MSG_QUEUE_UPDATED:
            {
                List<QueueEntry> changedQueue = (List<QueueEntry>) msg.obj;

	            for (Listener listener : listeners)
                {
                    listener.onQueueUpdated(this, changedQueue);
                }

                return true;
            }
            case MSG_PLAYBACK_ERROR:
            {
                MediaPlayerException playerException = (MediaPlayerException) msg.obj;

	            for (Listener listener : listeners)
                {
                    listener.onPlayerError(this, playerException);
                }

                return true;
            }
            case MSG_ITEM_POS_CHANGED:
            {
				QueueEntry entry = (QueueEntry) msg.obj;

				for (Listener listener : listeners)
				{
					// The position is read back from the message for each listener, so all of them
					// receive the same value.
					listener.onItemPositionChanged(this, entry, MessageTimes.getTime(msg));
				}

				return true;
            }
		}

		return false;
	}

	@Override
	public void addListener( Listener listener )
	{
		if (listener == null)
		{
			return;
		}

		listeners.add(listener);
	}
}
