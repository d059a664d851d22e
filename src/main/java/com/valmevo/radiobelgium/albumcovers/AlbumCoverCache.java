/*
 * Keeps decoded album-cover bitmaps in memory, with one LRU cache per cover size, keyed by the
 * song's tag. Callers share one process-wide instance from getInstance. The cache for a size is
 * created the first time that size is read or written. Each size's cache is bounded at one
 * sixteenth of the VM's maximum heap, so all three sizes together can hold up to three sixteenths.
 */
package com.valmevo.radiobelgium.albumcovers;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.valmevo.radiobelgium.models.Song;

import java.util.HashMap;
import java.util.Map;

public class AlbumCoverCache {
    private static final String TAG = AlbumCoverCache.class.getSimpleName();

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static AlbumCoverCache sharedInstance;

    //A map to hold the different caches for the various different album cover sizes
    private Map<AlbumCoverSize, LruCache<String, Bitmap>> albumCoverCaches;


    private AlbumCoverCache() {
        this.albumCoverCaches = new HashMap<>();
    }

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance with
     * separate caches.
     */
    public static synchronized AlbumCoverCache getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AlbumCoverCache();
        }
        return sharedInstance;
    }

    @SuppressWarnings("ConstantConditions")
    public void putCachedAlbumCover(Song song, AlbumCoverSize size, Bitmap albumCover) {
        // Null bitmaps are dropped because LruCache rejects null values.
        if (albumCover == null) {
            return;
        }
        getAlbumCoverCacheForSize(size).put(song.getTag(), albumCover);
    }

    /**
     * Returns null on a miss, including after the bitmap has been evicted.
     */
    public Bitmap getCachedAlbumCover(Song song, AlbumCoverSize size) {
        return getAlbumCoverCacheForSize(size).get(song.getTag());
    }

    /**
     * Synchronized so the check-then-create below cannot make two caches for the same size, where
     * one would replace the other and lose its entries.
     */
    private synchronized LruCache<String, Bitmap> getAlbumCoverCacheForSize(AlbumCoverSize size) {
        //Check if an album cover cache exists for the specified size
        if (!albumCoverCaches.containsKey(size)) {
            // Worked in kilobytes, e.g. a 256 MB max heap gives 262144 KB and a cacheSize of 16384
            // KB.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 16;

            LruCache<String, Bitmap> albumCoverCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Returns kilobytes so entry sizes use the same unit as cacheSize.
                    return bitmap.getByteCount() / 1024;
                }
            };

            albumCoverCaches.put(size, albumCoverCache);
        }

        return albumCoverCaches.get(size);
    }
}
