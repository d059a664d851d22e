/*
 * Checks which cover link the Last.fm and Spotify fetchers give for each AlbumCoverSize, and what
 * each gives for a song neither knows.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;
import com.valmevo.radiobelgium.albumcovers.fetchers.LastFMAlbumCoverFetcher;
import com.valmevo.radiobelgium.albumcovers.fetchers.SpotifyAlbumCoverFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * Robolectric lets the fetchers use android.net.Uri on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverLookupTest {
    /**
     * The result is turned into text right away, so a null cover fails the test with an exception
     * instead of a mismatch.
     */
    private static String lastFm(AlbumCoverSize size) {
        return LastFMAlbumCoverFetcher.retrieveAlbumCoverUri("Harbour Lights", "The Lantern Keepers", size).toString();
    }

    private static String spotify(AlbumCoverSize size) {
        return SpotifyAlbumCoverFetcher.retrieveAlbumCoverUri("Harbour Lights", "The Lantern Keepers", size).toString();
    }

    @Test
    public void lastFmAndSpotifyGiveTheCataloguesCoverBySize() throws Exception {
        // StandIn.start() runs before any lookup.
        StandIn.start();
        // Last.fm sizes step up one size: SMALL gives medium, MEDIUM gives large, and LARGE gives
        // extralarge.
        assertEquals("http://img.lastfm.example/lanternkeepers-medium.png", lastFm(AlbumCoverSize.SMALL));
        assertEquals("http://img.lastfm.example/lanternkeepers-large.png", lastFm(AlbumCoverSize.MEDIUM));
        assertEquals("http://img.lastfm.example/lanternkeepers-extralarge.png", lastFm(AlbumCoverSize.LARGE));
        // Spotify gives the 64 px image for SMALL, and the 640 px image for both MEDIUM and LARGE.
        assertEquals("https://i.scdn.example/image/lanternkeepers-64.png", spotify(AlbumCoverSize.SMALL));
        assertEquals("https://i.scdn.example/image/lanternkeepers-640.png", spotify(AlbumCoverSize.MEDIUM));
        assertEquals("https://i.scdn.example/image/lanternkeepers-640.png", spotify(AlbumCoverSize.LARGE));
        // For an unknown song, Last.fm gives a Uri whose text is empty, while Spotify gives null.
        assertEquals("", LastFMAlbumCoverFetcher.retrieveAlbumCoverUri("Nameless Frequencies", "Unlisted Signals", AlbumCoverSize.LARGE).toString());
        assertNull(SpotifyAlbumCoverFetcher.retrieveAlbumCoverUri("Nameless Frequencies", "Unlisted Signals", AlbumCoverSize.LARGE));
    }
}
