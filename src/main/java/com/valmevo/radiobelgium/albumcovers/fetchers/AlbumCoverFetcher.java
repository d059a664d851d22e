package com.valmevo.radiobelgium.albumcovers.fetchers;

/**
 * Common base of the album cover fetchers. Each subclass offers a blocking
 * {@code public static Uri retrieveAlbumCoverUri(String title, String artist, AlbumCoverSize size)}
 * that returns null when no cover is found. Being static, it cannot be declared abstract here.
 */
public abstract class AlbumCoverFetcher {
}
