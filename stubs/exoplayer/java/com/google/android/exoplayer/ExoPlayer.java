// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the renderers' sources on one background thread; there is no audio device, so the audio
 * is dropped. Listener callbacks come from that thread, and none comes after release().
 */
public final class ExoPlayer {
    public static final class Factory {
        private Factory() {}

        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaCodecAudioTrackRenderer[] renderers = new MediaCodecAudioTrackRenderer[0];
    private Thread thread;
    private boolean released;

    private ExoPlayer() {}

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Kept for the caller only: the stream is read from prepare() on, as if playing. */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    /** Starts the thread that reads each renderer's source in turn. Only the first call counts. */
    public synchronized void prepare(MediaCodecAudioTrackRenderer... renderers) {
        if (released || thread != null) return;
        this.renderers = renderers;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, "ExoPlayer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the thread and closes the connection. */
    public void release() {
        synchronized (this) {
            released = true;
        }
        for (MediaCodecAudioTrackRenderer renderer : renderers) {
            renderer.source.release();
        }
        if (thread != null) thread.interrupt();
    }

    private void load() {
        try {
            for (MediaCodecAudioTrackRenderer renderer : renderers) {
                renderer.source.load();
            }
        } catch (IOException | RuntimeException e) {
            // Held while calling, so release() cannot pass between the check and the calls.
            synchronized (this) {
                if (released) return;
                for (Listener listener : listeners) {
                    listener.onPlayerError(new ExoPlaybackException(e));
                }
            }
        }
    }
}
