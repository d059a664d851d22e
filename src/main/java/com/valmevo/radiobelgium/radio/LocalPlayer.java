/*
 * Plays a stream on the device with ExoPlayer and reports progress through the shared player state
 * and metadata. play first runs stop to tear down any previous session. It then takes audio focus,
 * a Wi-Fi lock and a partial wake lock, registers for the becoming-noisy broadcast and builds a
 * single-renderer player over an extracting sample source. stop releases these in turn and is also
 * reached from the noisy broadcast and from permanent focus loss. Player errors and stream-title
 * metadata are posted to one handler so that stop can drop any still queued.
 */
package com.valmevo.radiobelgium.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.PlayerCallback;
import com.google.android.exoplayer.util.Util;

public class LocalPlayer extends StreamPlayer
{
    private final static String TAG = LocalPlayer.class.getSimpleName();
    private final static String USER_AGENT = "Radio Belgium";

    private Context mContext;
    private ExoPlayer mExoPlayer;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Segments of 65,536 bytes; with 256 of them the sample source may buffer up to 16,777,216
     * bytes (16 MiB).
     */
    private final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private final int BUFFER_SEGMENT_COUNT = 256;

    public LocalPlayer(Context context, Callback callback)
    {
        super(callback);
        mContext = context;
    }

    @Override
    void play(PlayerItem item)
    {
        // Ensures only one player, one receiver registration and one pair of locks exist at a
        // time.
        stop();

        int result = getAudioManager().requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Without focus nothing is started; since stop already ran, the state stays STOPPED and no
        // locks are held.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return;

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Held for the whole session so the Wi-Fi radio and CPU stay on while streaming with the
        // screen off; both are released in stop.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        mWifiLock.acquire();

        PowerManager powerManager = (PowerManager) mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on every play and unregistered in stop, so the audio-becoming-noisy
        // broadcast, such as on headphone removal, stops playback.
        mContext.registerReceiver(noisyReceiver, filter);

        // One renderer slot, matching the single audio renderer passed to prepare.
        mExoPlayer = ExoPlayer.Factory.newInstance(1, 2500, 0);
        mExoPlayer.addListener(mExoPlayerListener);

        Uri uri = Uri.parse(item.getStreamUrl());
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        String userAgent = Util.getUserAgent(mContext, USER_AGENT);

        DefaultUriDataSource dataSource = new DefaultUriDataSource(mContext, null, userAgent);
        // Routes stream metadata read by the data source to mPlayerCallback, which forwards stream
        // titles.
        dataSource.setPlayerCallback(mPlayerCallback);

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        // Set before prepare so playback starts by itself once enough data is buffered; PLAYING is
        // reported right away and a later player error turns it into FAILED.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.prepare(audioRenderer);
        setState(State.PLAYING);
    }

    @Override
    void stop()
    {
        // Can be called repeatedly. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is ignored here. A volume muted or ducked by a transient
        // loss is restored as on regain before focus is given up.
        onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        getAudioManager().abandonAudioFocus(onAudioFocusChangeListener);
        try
        {
            mContext.unregisterReceiver(noisyReceiver);
        }
        catch (IllegalArgumentException ex)
        {
            // Already unregistered, ignore exception
        }
        if (mExoPlayer != null)
        {
            mExoPlayer.removeListener(mExoPlayerListener);
            mExoPlayer.release();
            mExoPlayer = null;
        }
        if (mWifiLock != null)
        {
            mWifiLock.release();
            mWifiLock = null;
        }
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Drops queued FAILED and metadata posts from the released player, so none of them lands
        // after this STOPPED.
        mCallbackHandler.removeCallbacksAndMessages(null);
        setState(State.STOPPED);
    }

    private AudioManager getAudioManager()
    {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            stop();
        }
    };

    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        // Saved on transient loss and restored, then cleared, on regain or stop. Zero means
        // nothing is restored, so a volume that really was 0 is indistinguishable.
        private int volumeBeforeLoss;

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            AudioManager audioManager = getAudioManager();
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (volumeBeforeLoss != 0)
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeLoss, 0);
                        volumeBeforeLoss = 0;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // stop also calls this listener with GAIN, restoring any saved volume, before
                    // abandoning focus.
                    stop();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    volumeBeforeLoss = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Mutes instead of pausing, so the player and its connection stay alive
                    // through the short loss.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    volumeBeforeLoss = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Halves with integer division, so a volume of 7 plays at 3 and is set back to
                    // 7 on regain.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeLoss / 2, 0);
                    break;
            }
        }
    };


    /**
     * Bound to the thread that constructs the player; error and metadata callbacks post here so
     * they are ordered with stop and can be cancelled by it.
     */
    private Handler mCallbackHandler = new Handler();

    ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener()
    {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {

        }

        @Override
        public void onPlayWhenReadyCommitted()
        {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e)
        {
            // Posted instead of set directly so that a stop arriving first can discard it.
            mCallbackHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setState(State.FAILED);
                }
            });
        }
    };

    PlayerCallback mPlayerCallback = new PlayerCallback()
    {
        @Override
        public void playerMetadata(final String key, final String value)
        {
            // Only the 'StreamTitle' key is forwarded; any other key is ignored.
            switch (key)
            {
                case "StreamTitle":
                    mCallbackHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setMetadata(value);
                        }
                    });
            }
        }
    };
}
