/*
 * Drives RadioPlayerService under Robolectric through a LocalPlayer callback, its media session,
 * reflective calls and the media browser interface. The tests check how stream titles become
 * session metadata and stored songs, which stream URL is picked for each network and quality
 * setting, and which fetched songs are kept. They also check the cast options provider named in
 * the manifest and which packages may browse. Every test uses the shared application and
 * PlaybackTest's host.
 */
package com.valmevo.radiobelgium.radio;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valmevo.radiobelgium.AppHost;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.fetchers.SongFetcherThread;
import com.valmevo.radiobelgium.fetchers.VRTSongFetcherThread;
import com.valmevo.radiobelgium.models.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void after() {
        PlaybackTest.end();
    }

    @Test
    public void streamTitlesGiveArtistAndTitleDroppingYearsStationNamesAddressesAndNextOn() throws Exception {
        PlaybackTest.tap("carillonclassics");
        StandIn.Song s = PlaybackTest.song("carillonclassics");
        // mCurrentPlayer is read reflectively so that titles can be pushed through the player's
        // callback as if they came from the stream.
        LocalPlayer player = (LocalPlayer) ReflectionHelpers.getField(PlaybackTest.host.service.get(), "mCurrentPlayer");
        // Holds the expected {input, title, artist}. One-element cases leave it unchanged, so they
        // must still show the metadata of the last accepted title.
        String[] now = {null, s.title, s.artist};
        // A shouted name with a year becomes "Song Name" by "The Band". A "Next on" announcement
        // keeps only its title and has no artist. A mixed-case name passes as it is. The station's
        // own name, a web address and a link are rejected.
        for (String[] c : new String[][] {{"THE BAND - SONG NAME (1985)", "Song Name", "The Band"}, {"Next on Carillon - Evening BELLS", "Evening BELLS", null},
                {"Jean-Jacques Goldman - Quand la musique est bonne", "Quand la musique est bonne", "Jean-Jacques Goldman"},
                {"Carillon Classics"}, {"www.carillonclassics.example"}, {"Listen on http://carillon.example"}}) {
            player.mPlayerCallback.playerMetadata("StreamTitle", c[0]);
            AppHost.idle();
            if (c.length > 1) now = c;
            MediaMetadataCompat m = PlaybackTest.host.service.get().getMediaSession().getController().getMetadata();
            // c[0] is the assertion message, so a failure names the input that caused it.
            assertEquals(c[0], now[1], m.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            assertEquals(c[0], now[2], m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        // The song fetched on tap plus the three accepted titles gives 1 + 3 = 4; the rejected
        // inputs store nothing.
        assertEquals(4, new SongDAO(app).getAllSongs().size());
    }

    @Test
    public void preferredUrlOrderMeteredAndOnWifiAndNoUrlPlaysNothing() throws Exception {
        // With no preference changes and no Wi-Fi, the order is low, then medium, then high,
        // skipping empty URLs.
        RadioPlayerService service = PlaybackTest.start().service.get();
        assertEquals("L", url(service, "L", "M", "H"));
        assertEquals("M", url(service, "", "M", "H"));
        assertEquals("H", url(service, "", "", "H"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_QUALITY_CELLULAR", "medium").commit();
        // With cellular quality set to medium, a missing medium URL falls back to high before low.
        // Low is used only when it is the only URL.
        assertEquals("H", url(service, "L", "", "H"));
        assertEquals("L", url(service, "L", "", ""));
        // A connected Wi-Fi network switches to the high-first order: high, then medium, then low.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("H", url(service, "L", "M", "H"));
        assertEquals("M", url(service, "L", "M", ""));
        assertEquals("L", url(service, "L", "", ""));
        // With all three URLs empty, the reflective call fails with a RuntimeException whose cause
        // is a NoSuchFieldException.
        try {
            url(service, "", "", "");
            throw new AssertionError("no URL accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchFieldException);
        }
        // The same empty station is made current and played through the session, and playback must
        // not reach STATE_PLAYING.
        ReflectionHelpers.setField(service, "currentStation", station("", "", ""));
        service.getMediaSession().getController().getTransportControls().play();
        AppHost.idle();
        assertTrue(PlaybackTest.state() != STATE_PLAYING);
    }

    @Test
    public void songFromOldFetcherOrWhileStoppedAndRatingWithoutSongDropped() throws Exception {
        PlaybackTest.tap("mnm");
        PlaybackTest.song("mnm");
        RadioPlayerService service = PlaybackTest.host.service.get();
        SongDAO songs = new SongDAO(app);
        // A fetcher other than the one the service holds is ignored, so the count stays at the one
        // song fetched on tap.
        service.onSongFetched(new VRTSongFetcherThread("mnm", service), "Old", "Fetcher");
        assertEquals(1, songs.getAllSongs().size());
        // The service's own fetcher is read from songFetcherThread. Its song is stored and comes
        // first in getAllSongs, making two songs.
        service.onSongFetched((SongFetcherThread) ReflectionHelpers.getField(service, "songFetcherThread"), "New", "Song");
        assertEquals("New", songs.getAllSongs().get(0).getTitle());
        service.getMediaSession().getController().getTransportControls().stop();
        AppHost.idle();
        assertEquals(STATE_STOPPED, PlaybackTest.state());
        // After stop, a late result with a null fetcher is dropped, so there are still two songs.
        service.onSongFetched(null, "Late", "Song");
        assertEquals(2, songs.getAllSongs().size());
        // ACTION_ADD_DISCOVERY arrives with no song playing, so no discovery is recorded.
        service.onStartCommand(new Intent(RadioPlayerService.ACTION_ADD_DISCOVERY), 0, 1);
        AppHost.idle();
        assertTrue(songs.getAllDiscoveries().isEmpty());
    }

    @Test
    public void castOptionsProviderFromManifestUsesReceiverId() throws Exception {
        // The provider class is found through the OPTIONS_PROVIDER_CLASS_NAME meta-data, the same
        // key the cast framework reads, and is built through its no-argument constructor.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        assertEquals(app.getString(R.string.cast_receiver_app_id), provider.getCastOptions(app).getReceiverApplicationId());
        // No Play services here: the check that gates CastContext answers (without the version meta-data it throws).
        assertTrue(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS);
    }

    @Test
    public void mediaBrowserOfOwnPackageGetsRootAndNoChildrenOtherPackagesRefused() throws Exception {
        RadioPlayerService service = PlaybackTest.start().service.get();
        // Connects from this app's own package to the service component. The callback is left
        // empty because waitFor polls isConnected.
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, RadioPlayerService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        AppHost.waitFor(browser::isConnected);
        assertEquals(app.getString(R.string.app_name), browser.getRoot());
        // A one-element array lets the anonymous callback set the result. onError stores an empty
        // list too, so the wait ends on either callback.
        List<?>[] children = {null};
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children[0] = items;
            }

            @Override
            public void onError(String parentId) {
                children[0] = Collections.emptyList();
            }
        });
        AppHost.waitFor(() -> children[0] != null);
        assertTrue(children[0].isEmpty());
        browser.disconnect();
        // A caller from another package gets a null root, which refuses its connection.
        assertNull(service.onGetRoot("com.example.other", 0, null));
    }

    /**
     * Calls the private getPreferredStreamingURL reflectively with a station built from the three
     * URLs.
     */
    private static String url(RadioPlayerService service, String low, String medium, String high) {
        return ReflectionHelpers.callInstanceMethod(service, "getPreferredStreamingURL", ClassParameter.from(Station.class, station(low, medium, high)));
    }

    private static Station station(String low, String medium, String high) {
        // Only the low, medium and high URLs vary; the id, names and image names are fixed.
        return new Station(0, "nourl", "No URL", low, medium, high, "s.png", "l.png", "c.png");
    }
}
