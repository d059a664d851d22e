/*
 * Requested cover size: a cache key, mapped per fetcher.
 */
package com.valmevo.radiobelgium.albumcovers;

public enum AlbumCoverSize {
    SMALL,
    MEDIUM,
    LARGE
}
