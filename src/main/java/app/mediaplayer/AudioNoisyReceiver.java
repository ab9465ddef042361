/*
 * Pauses playback when the system broadcasts that audio is becoming noisy, for example when
 * headphones are unplugged. register and unregister flip a flag, so repeated calls do nothing
 * extra. The receiver is registered with the supplied Handler, so onReceive runs on that handler's
 * thread and then asks the controller to pause.
 */
package app.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

final class AudioNoisyReceiver extends BroadcastReceiver
{
    private static final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final Context appContext;
    private final Handler handler;
    private final PlaybackController listener;
    private boolean registered;

    AudioNoisyReceiver( Context context, Handler handler, PlaybackController playbackController )
    {
        this.appContext = context.getApplicationContext();
        this.handler = handler;
        this.listener = playbackController;
        this.registered = false;
    }

    void register()
    {
        if (!registered)
        {
            appContext.registerReceiver(this, noisyFilter, null, handler);
            registered = true;
        }
    }

    void unregister()
    {
        if (registered)
        {
            // Guarded by the flag because unregisterReceiver throws for a receiver that is not
            // currently registered.
            appContext.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            listener.pause();
        }
    }
}
