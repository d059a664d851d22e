/*
 * Checks the Discoveries and History tabs against songs written straight into SongDAO. Each test
 * starts StandIn and the app. add stores a song the way the service does, then backdates it and
 * sets its discovery flag, so the order and grouping of the lists can be set exactly. The tests
 * wait for an adapter to reach the expected item count before comparing the row texts from
 * AppHost.rows.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.fragments.DiscoveriesFragment;
import com.valmevo.radiobelgium.fragments.HistoryFragment;
import com.valmevo.radiobelgium.models.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SongListsTest {
    private MainActivity a;

    @Before
    public void start() throws Exception {
        StandIn.start();
        a = AppHost.start().activity.get();
    }

    /** Inserts as the service does, then dates the song `ago` ms back. */
    private static Song add(SongDAO dao, String station, String title, long ago, boolean discovery) {
        // addSongToHistory dates the song now; subtracting ago and saving with updateItem moves it
        // into the past, so 60000 puts it one minute back.
        Song song = dao.addSongToHistory(station, title, "Artist");
        song.setDate(new Date(song.getDate().getTime() - ago));
        song.setDiscovery(discovery);
        dao.updateItem(song, true);
        return song;
    }

    @Test
    public void discoveriesListNewestFirstUnheartRemovesEmptyStateShowsHeart() {
        View empty = AppHost.view(a, DiscoveriesFragment.class, R.id.empty_state_linear_layout);
        AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        Spanned tagline = (Spanned) ((TextView) AppHost.view(a, DiscoveriesFragment.class, R.id.text_view_songs_empty_state)).getText();
        // The tagline's literal {} carries an ImageSpan, which must start at the {} and cover both
        // of its characters.
        ImageSpan heart = tagline.getSpans(0, tagline.length(), ImageSpan.class)[0];
        assertEquals(tagline.toString().indexOf("{}"), tagline.getSpanStart(heart));
        assertEquals(tagline.getSpanStart(heart) + 2, tagline.getSpanEnd(heart));

        SongDAO dao = new SongDAO(a);
        // Plain is not a discovery, so only New and Old may show, with the newer one first.
        add(dao, "stubru", "Old", 60000, true);
        Song song = add(dao, "mnm", "New", 0, true);
        add(dao, "mnm", "Plain", 0, false);
        RecyclerView list = (RecyclerView) AppHost.view(a, DiscoveriesFragment.class, R.id.recycler_view_songs);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("New", "Old"), AppHost.rows(list));
        assertEquals(View.GONE, empty.getVisibility());

        // Unmarking New must drop it from the open list without switching tabs.
        song.setDiscovery(false);
        dao.updateItem(song, true);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Old"), AppHost.rows(list));
    }

    @Test
    public void historyGroupsByDayAndStationAndClearKeepsDiscoveries() {
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
        AppHost.idle();
        View empty = AppHost.view(a, HistoryFragment.class, R.id.empty_state_linear_layout);
        AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("The songs you hear will show up here.",
                ((TextView) AppHost.view(a, HistoryFragment.class, R.id.text_view_songs_empty_state)).getText().toString());

        SongDAO dao = new SongDAO(a);
        // Old lies two days back and is a discovery; One and Two are from today on two stations,
        // with Two 1 ms newer.
        add(dao, "mnm", "Old", 2 * 86400000L, true);
        add(dao, "mnm", "One", 1, false);
        add(dao, "stubru", "Two", 0, false);
        RecyclerView list = (RecyclerView) AppHost.view(a, HistoryFragment.class, R.id.recycler_view_songs);
        // Six items: one header per day and station plus one row per song, so three headers and
        // three songs.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 6);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String today = format.format(new Date());
        String before = format.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        // Groups go newest first, so Two's station leads; each header reads the medium date, a
        // dash and the station name.
        assertEquals(Arrays.asList(today + " - Studio Brussel", "Two", today + " - MNM", "One", before + " - MNM", "Old"), AppHost.rows(list));

        assertEquals(true, ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_history_clear, 0));
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing keeps only the discovery, so its header and its row remain: two items.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList(before + " - MNM", "Old"), AppHost.rows(list));
    }
}
