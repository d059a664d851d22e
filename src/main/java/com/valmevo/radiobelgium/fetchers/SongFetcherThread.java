/*
 * Base class for background pollers that fetch the current song every 30 seconds until the thread
 * is interrupted. Subclasses implement only fetchSong and call publishSong, which passes the title
 * and artist to the callback through Utils.runOnMainThread.
 */
package com.valmevo.radiobelgium.fetchers;

import com.valmevo.radiobelgium.Utils;

public abstract class SongFetcherThread extends Thread {
    public interface Callback {
        void onSongFetched(SongFetcherThread fetcher, String title, String artist);
    }
    private Callback callback;

    private static final int FETCH_INTERVAL_IN_SECONDS = 30;

    public SongFetcherThread(Callback callback) {
        this.callback = callback;
    }

    public void run() {
        while (true) {
            if (isInterrupted()) { break; }
            fetchSong();

            // An interrupt that arrives during fetchSong leaves the interrupt flag set, so this
            // sleep throws at once. Because sleep clears the flag when it throws, the explicit
            // break is what ends the loop.
            try {
                // Fetch every FETCH_INTERVAL_IN_SECONDS seconds.
                Thread.sleep(FETCH_INTERVAL_IN_SECONDS * 1000);
            } catch (InterruptedException e) {
                // We've been interrupted: no more fetching.
                break;
            }
        }
    }

    abstract void fetchSong();

    void publishSong(final String title, final String artist) {
        if (this.callback == null || isInterrupted()) { return; }
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onSongFetched(SongFetcherThread.this, title, artist);
            }
        });
    }
}
