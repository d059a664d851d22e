/*
 * Plays stations end to end against StandIn and checks the player service's media session, its
 * notification, the now-playing bar and panel, and the song lists. tap starts the app when needed
 * and clicks a station in the grid; song waits until the bar shows StandIn's current song for it.
 * Static state ties the helpers together: host holds the running app and service, opened holds
 * activity controllers to pause, and end, run after each test, stops the player, pauses those
 * activities and destroys the service. same compares a drawable with a bitmap after scaling it.
 */
package com.valmevo.radiobelgium.radio;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valmevo.radiobelgium.AppHost;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.activities.SongDetailsActivity;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverCache;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.fragments.DiscoveriesFragment;
import com.valmevo.radiobelgium.fragments.HistoryFragment;
import com.valmevo.radiobelgium.models.Song;
import com.valmevo.radiobelgium.models.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Null between tests; tap starts a new host when it finds none, and end clears it.
     */
    static AppHost host;
    /**
     * Song details activities built by details, paused together with the main activity in end.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void after() {
        end();
    }

    @Test
    public void tapPlaysAtPreferredQualityShowsStationAndNotificationFailedStreamStopsLastStationPreselected() throws Exception {
        MainActivity a = tap("mnm");
        assertEquals(STATE_PLAYING, state());
        // Reaches through the service's current player to the URI fed to the ExoPlayer's first
        // renderer; the low-quality URL is expected here.
        Object exo = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "mCurrentPlayer"), "mExoPlayer");
        Object source = ReflectionHelpers.getField(((Object[]) ReflectionHelpers.getField(exo, "renderers"))[0], "source");
        assertEquals("http://streams.example.com/mnm/low", ReflectionHelpers.getField(source, "uri").toString());
        // Both the bar and the panel must name the station and show stop rather than play.
        for (int id : new int[] {R.id.fragment_now_playing_bar, R.id.fragment_now_playing}) {
            View v = a.findViewById(id);
            assertTrue(titles(v).contains("MNM|"));
            assertEquals(View.VISIBLE, v.findViewById(R.id.stop_image_button).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.play_image_button).getVisibility());
        }
        assertNotNull(action(a, R.string.media_notification_action_stop_title));

        // This station's stream is expected to fail, which must raise the error toast and leave
        // playback stopped.
        tap("klara");
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.toast_player_error_occured), ShadowToast.getTextOfLatestToast());
        assertEquals(STATE_STOPPED, state());

        // A new service instance must restore the last station in its metadata, stopped, so that
        // station is preselected.
        RadioPlayerService again = Robolectric.buildService(RadioPlayerService.class).create().get();
        AppHost.idle();
        assertEquals("klara", again.getMediaSession().getController().getMetadata().getString(RadioPlayerService.METADATA_KEY_STATION_IDENTIFIER));
        assertEquals(STATE_STOPPED, again.getMediaSession().getController().getPlaybackState().getState());
        // Destroyed by hand, since end only destroys the host's service.
        again.onDestroy();
    }

    @Test
    public void barMediaButtonsNotificationActionsNoisyAndFocusControlPlayback() throws Exception {
        MainActivity a = tap("joefm");
        View bar = a.findViewById(R.id.fragment_now_playing_bar);
        bar.findViewById(R.id.stop_image_button).performClick();
        AppHost.idle();
        assertEquals(STATE_STOPPED, state());
        bar.findViewById(R.id.play_image_button).performClick();
        AppHost.idle();
        assertEquals(STATE_PLAYING, state());
        // Each press toggles playback, and each wait ends when the state differs from before; four
        // presses go stopped, playing, stopped, playing.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK}) {
            int before = state();
            // setPackage limits the broadcast to receivers in the app.
            a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(a.getPackageName()).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            AppHost.waitFor(() -> state() != before);
        }
        action(a, R.string.media_notification_action_stop_title).send();
        AppHost.waitFor(() -> state() == STATE_STOPPED);
        action(a, R.string.media_notification_action_play_title).send();
        AppHost.waitFor(() -> state() == STATE_PLAYING);
        // FLAG_NO_CREATE returns the existing cancel intent instead of making one; its saved
        // Intent is then delivered to the service as a start command.
        PendingIntent cancel = PendingIntent.getService(a, 0, new Intent(a, RadioPlayerService.class).setAction(RadioPlayerService.ACTION_CANCEL), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        host.service.withIntent(shadowOf(cancel).getSavedIntent()).startCommand(0, 1);
        AppHost.idle();
        assertEquals(STATE_STOPPED, state());
        // Cancel must also remove notification 1.
        assertNull(notification());

        bar.findViewById(R.id.play_image_button).performClick();
        AppHost.idle();
        // The becoming-noisy broadcast, sent when audio output is about to switch to the speaker,
        // must stop playback.
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertEquals(STATE_STOPPED, state());
        bar.findViewById(R.id.play_image_button).performClick();
        AppHost.idle();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Volume 9 is the level the focus steps below are checked against.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // Each pair is a focus change and the music volume expected after it: a transient loss
        // mutes to 0, a gain brings back 9, ducking lowers to 4 and a gain brings back 9 again,
        // with playback still running.
        for (int[] step : new int[][] {{AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, 0}, {AudioManager.AUDIOFOCUS_GAIN, 9},
                {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, 4}, {AudioManager.AUDIOFOCUS_GAIN, 9}}) {
            focus.onAudioFocusChange(step[0]);
            assertEquals(step[1], am.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        assertEquals(STATE_PLAYING, state());
        // A transient loss followed by a full loss must stop playback and leave the volume back at
        // 9.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(STATE_STOPPED, state());
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void apiStationsShowCurrentSongAddedToHistoryOnce() throws Exception {
        // Two stations checked in turn within one app run.
        showsSongOnce("mnm");
        showsSongOnce("qmusic");
    }

    @Test
    public void streamTitleShowsArtistAndTitleAddedToHistoryOnce() throws Exception {
        showsSongOnce("carillonclassics");
    }

    @Test
    public void catalogueCoverInPanelNotificationAndDiscoveryRowElseStationLogo() throws Exception {
        MainActivity a = tap("mnm");
        // RGB_565 gives the reference bitmap the pixel config the displayed cover is expected to
        // have, so sameAs can match it.
        BitmapFactory.Options glide = new BitmapFactory.Options();
        glide.inPreferredConfig = Bitmap.Config.RGB_565;
        // The cover file is read from the stubs folder under the working directory, named by the
        // cover of mnm's current song in StandIn.
        Bitmap cover = BitmapFactory.decodeStream(new FileInputStream("stubs/server/catalogue/covers/" + song("mnm").cover), null, glide);
        ImageView panel = a.findViewById(R.id.fragment_now_playing).findViewById(R.id.album_cover_image_view);
        AppHost.waitFor(() -> same(panel.getDrawable(), cover));
        assertTrue(same(notification().getLargeIcon().loadDrawable(a), cover));
        // Adding the playing song as a discovery must show one Discoveries row carrying the same
        // cover.
        a.findViewById(R.id.fragment_now_playing_bar).findViewById(R.id.add_discovery_image_button).performClick();
        RecyclerView discoveries = list(a, DiscoveriesFragment.class);
        AppHost.waitFor(() -> discoveries.getChildCount() == 1
                && same(((ImageView) discoveries.getChildAt(0).findViewById(R.id.image_view)).getDrawable(), cover));

        // For radio1 the panel must fall back to the large station logo, and the notification to
        // the small logo squared by Utils.createSquaredBitmap with 0.3f.
        tap("radio1");
        song("radio1");
        // The half-second sleep and idle let a cover lookup finish before the fallback logo is
        // checked.
        Thread.sleep(500);
        AppHost.idle();
        Station radio1 = new StationDAO(a).getStation("radio1");
        assertTrue(same(panel.getDrawable(), ((BitmapDrawable) radio1.getLogo(a, Station.StationLogoSize.LARGE)).getBitmap()));
        Bitmap logo = Utils.createSquaredBitmap(((BitmapDrawable) radio1.getLogo(a, Station.StationLogoSize.SMALL)).getBitmap(), 0.3f);
        assertTrue(same(notification().getLargeIcon().loadDrawable(a), logo));
    }

    @Test
    public void historySongOpensDetailsWithLinksDiscoveryAndShare() throws Exception {
        // Playing radio1 and then mnm puts two songs in History, each under a header: four rows,
        // with mnm's song at position 1 and radio1's at 3.
        MainActivity a = tap("radio1");
        song("radio1");
        tap("mnm");
        StandIn.Song s = song("mnm");
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        RecyclerView history = list(a, HistoryFragment.class);
        AppHost.waitFor(() -> history.getChildCount() == 4);
        SongDetailsActivity d = details(a, history, 1);
        assertNotNull(((ImageView) d.findViewById(R.id.image_view_song_details_station_logo)).getDrawable());
        assertTrue(titles(d.getWindow().getDecorView()).startsWith(s.title + "|" + s.artist + "|"));
        // The last title line must end with a comma and the station name.
        assertTrue(titles(d.getWindow().getDecorView()).endsWith(", MNM|"));
        View youtube = d.findViewById(R.id.youtube_image_button);
        View spotify = d.findViewById(R.id.spotify_image_button);
        AppHost.waitFor(() -> youtube.getVisibility() == View.VISIBLE && spotify.getVisibility() == View.VISIBLE
                && ((ImageView) d.findViewById(R.id.image_view_song_details_album_cover)).getDrawable() != null);
        // A laid-out cover must have a nonzero height.
        assertTrue(d.findViewById(R.id.image_view_song_details_album_cover).getHeight() > 0);
        youtube.performClick();
        assertEquals("https://www.youtube.com/watch?v=" + s.youtubeId, shadowOf(d).getNextStartedActivity().getDataString());
        spotify.performClick();
        assertEquals("https://open.spotify.com/track/" + s.spotifyId, shadowOf(d).getNextStartedActivity().getDataString());
        d.findViewById(R.id.add_discovery_image_button).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.remove_discovery_image_button).getVisibility());
        d.findViewById(R.id.remove_discovery_image_button).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.add_discovery_image_button).getVisibility());
        assertTrue(new SongDAO(d).getAllDiscoveries().isEmpty());
        d.findViewById(R.id.share_image_button).performClick();
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(s.title + " by " + s.artist));

        // Opening radio1's song starts background lookups; waiting for at least two more completed
        // tasks and an idle pool lets them finish before the link buttons are checked.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        SongDetailsActivity unknown = details(a, history, 3);
        AppHost.waitFor(() -> pool.getCompletedTaskCount() >= done + 2 && pool.getActiveCount() == 0);
        assertEquals(View.GONE, unknown.findViewById(R.id.youtube_image_button).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.spotify_image_button).getVisibility());
        // Built without an intent, SongDetailsActivity must be finishing at once.
        assertTrue(Robolectric.buildActivity(SongDetailsActivity.class).create().get().isFinishing());
    }

    @Test
    public void panelShareSendsSongArtistStationAndAppName() throws Exception {
        MainActivity a = tap("mnm");
        StandIn.Song s = song("mnm");
        a.findViewById(R.id.fragment_now_playing).findViewById(R.id.share_image_button).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Listening to " + s.title + " by " + s.artist + " on MNM with Radio Belgium.\nhttps://example.com",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The station's current song shows in bar, panel and notification; playing it again adds no second History entry. */
    static void showsSongOnce(String id) throws Exception {
        MainActivity a = tap(id);
        StandIn.Song s = song(id);
        // Bar, panel and notification all show title, artist and station name in that order, each
        // followed by a bar sign.
        String expected = s.title + "|" + s.artist + "|" + new StationDAO(a).getStation(id).getName() + "|";
        assertEquals(expected, titles(a.findViewById(R.id.fragment_now_playing_bar)));
        assertEquals(expected, titles(a.findViewById(R.id.fragment_now_playing)));
        Bundle n = notification().extras;
        assertEquals(expected, n.get(Notification.EXTRA_TITLE) + "|" + n.get(Notification.EXTRA_TEXT) + "|" + n.get(Notification.EXTRA_SUB_TEXT) + "|");
        // Tapping again and waiting for the song must not add a second History row for it.
        tap(id);
        song(id);
        int count = 0;
        for (Song x : new SongDAO(a).getAllSongs()) {
            if (x.getTitle().equals(s.title) && x.getArtist().equals(s.artist) && x.getStationIdentifier().equals(id)) count++;
        }
        assertEquals(1, count);
    }

    /** Starts the app with the stand-in, an empty cover cache, and the browser intent bound. */
    static AppHost start() throws Exception {
        StandIn.start();
        // Clears AlbumCoverCache's shared instance so covers loaded by an earlier test are not
        // reused.
        ReflectionHelpers.setStaticField(AlbumCoverCache.class, "sharedInstance", null);
        host = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, RadioPlayerService.class);
        // Registers the running service's binder as the answer to bindService with the media
        // browser intent, so the activity's browser connects to this service.
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, host.service.get().onBind(browse));
        return host;
    }

    static void end() {
        AppHost h = host;
        host = null;
        if (h == null) return;
        ((StreamPlayer) ReflectionHelpers.getField(h.service.get(), "mCurrentPlayer")).stop();
        // The main activity joins the details activities so all of them are paused before the
        // service goes.
        opened.add(h.activity);
        for (ActivityController<?> c : opened) c.pause();
        opened.clear();
        h.service.destroy();
    }

    /** Taps the station in the grid, starting the app clear of the stand-in's next song change. */
    static MainActivity tap(String id) throws Exception {
        if (host == null) {
            // Time left in the current 180000 ms slot of the wall clock; under 25000 ms the start
            // waits until 1 s past the slot's end, so at 170000 ms into a slot it sleeps 11000 ms.
            long left = 180000 - System.currentTimeMillis() % 180000;
            if (left < 25000) Thread.sleep(left + 1000);
            start();
        }
        MainActivity a = host.activity.get();
        RecyclerView grid = a.findViewById(R.id.recycler_view_stations);
        List<Station> stations = new StationDAO(a).getAllStations();
        int p = 0;
        while (!stations.get(p).getIdentifier().equals(id)) p++;
        // Scrolling first lays the cell out so its view holder exists to click.
        grid.scrollToPosition(p);
        AppHost.idle();
        grid.findViewHolderForAdapterPosition(p).itemView.performClick();
        AppHost.idle();
        return a;
    }

    /** Waits until the bar shows the station's current song and gives it. */
    static StandIn.Song song(String id) {
        View bar = host.activity.get().findViewById(R.id.fragment_now_playing_bar);
        // Checked by title prefix, since the bar's text runs title, artist and station, each
        // followed by a bar sign.
        AppHost.waitFor(() -> titles(bar).startsWith(StandIn.currentSong(id).title + "|"));
        return StandIn.currentSong(id);
    }

    static int state() {
        return host.service.get().getMediaSession().getController().getPlaybackState().getState();
    }

    static Notification notification() {
        // Notification id 1, or null when none is posted under that id.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static PendingIntent action(Context c, int title) {
        // Matches an action by the string resource's text; null when the notification has no
        // action with that title.
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(c.getString(title))) return action.actionIntent;
        }
        return null;
    }

    /**
     * Joins the visible title views, each followed by a bar sign, as in Song|Artist|MNM|; hidden
     * ones are left out.
     */
    static String titles(View v) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.first_title_text_view, R.id.second_title_text_view, R.id.third_title_text_view}) {
            TextView t = v.findViewById(id);
            if (t.getVisibility() == View.VISIBLE) b.append(t.getText()).append('|');
        }
        return b.toString();
    }

    static RecyclerView list(MainActivity a, Class<? extends Fragment> type) {
        AppHost.idle();
        return (RecyclerView) AppHost.view(a, type, R.id.recycler_view_songs);
    }

    static SongDetailsActivity details(MainActivity a, RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records the started intent; the details activity is built from it here
        // and kept in opened.
        ActivityController<SongDetailsActivity> c = Robolectric.buildActivity(SongDetailsActivity.class, shadowOf(a).getNextStartedActivity());
        opened.add(c);
        return c.setup().get();
    }

    /**
     * Scales the expected bitmap to the drawable's size with filtering and compares pixels; false
     * for any drawable that is not a BitmapDrawable.
     */
    static boolean same(Drawable d, Bitmap b) {
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap x = ((BitmapDrawable) d).getBitmap();
        return x.sameAs(Bitmap.createScaledBitmap(b, x.getWidth(), x.getHeight(), true));
    }
}
