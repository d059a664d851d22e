package com.valmevo.radiobelgium.albumcovers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.valmevo.radiobelgium.MainApplication;
import com.valmevo.radiobelgium.albumcovers.fetchers.DiscogsAlbumCoverFetcher;
import com.valmevo.radiobelgium.models.Song;

/**
 * run() does a blocking network request, so it must run off the main thread. The callback is only
 * ever invoked on the main thread, and not at all when no cover is found.
 */
public class FetchAlbumCoverTask implements Runnable {

    public interface Callback {
        void onAlbumCoverFetched(Bitmap albumCover);
    }

    //The song for which we want to retrieve the album cover
    private Song song;
    //The desired size of the album cover
    private AlbumCoverSize size;
    //The callback containing the method to call once the album cover has been retrieved
    private Callback callback;

    public FetchAlbumCoverTask(Song song, AlbumCoverSize size, Callback callback) {
        this.song = song;
        this.size = size;
        this.callback = callback;
    }

    @Override
    public void run() {
        //Check if an album cover for the given song already exists in the cache
        final Bitmap finalAlbumCover = AlbumCoverCache.getInstance().getCachedAlbumCover(song, size);
        if (finalAlbumCover != null) {
            // A cache hit is still posted to the main looper, so callers see the same thread as on
            // the network path.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAlbumCoverFetched(finalAlbumCover);
                    }
                }
            });
            return;
        }

        //Album cover for given song could not be found in the cache
        //Load album cover via the Discogs API
        final Uri albumCoverUri = DiscogsAlbumCoverFetcher.retrieveAlbumCoverUri(song.getTitle(), song.getArtist(), size);
        System.out.println("ALBUM COVER URI: " + albumCoverUri);
        if (albumCoverUri == null) {
            return;
        }

        // Glide's into() has to be called on the main thread, hence the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.with(MainApplication.getContext())
                        .load(albumCoverUri)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The bitmap is stored under the requested size, whatever its real
                                // dimensions.
                                AlbumCoverCache.getInstance().putCachedAlbumCover(song, size, resource);
                                if (callback != null) {
                                    callback.onAlbumCoverFetched(resource);
                                }
                            }
                        });
            }
        });
    }

    /**
     * The field is read when the posted runnable runs, so setting null after run() has started
     * still suppresses delivery.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
