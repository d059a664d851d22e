/*
 * Fills the song history before the app starts, then opens the history tab. It checks that the
 * sectioned list shows one header for each run of songs from the same day and station, and that
 * the newest songs come first.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.fragments.HistoryFragment;
import com.valmevo.radiobelgium.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HistorySectionsTest {
    /**
     * Each song's title is "T" followed by its id, so the rows can be matched by id.
     */
    private static void add(SongDAO dao, int id, String station, int day, int hour) {
        Song song = new Song(id);
        song.setTitle("T" + id);
        song.setStationIdentifier(station);
        song.setDate(new GregorianCalendar(2024, 4, day, hour, 0).getTime());
        dao.updateItem(song, false);
    }

    /**
     * A header is the medium-style date, " - ", then the station's display name.
     */
    private static String header(int day, String station) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2024, 4, day).getTime()) + " - " + station;
    }

    @Test
    public void historyShowsAHeaderPerDayAndStation() throws Exception {
        // The statics are cleared first, so the songs go into this test's database and not into
        // one left over from an earlier test.
        AppHost.newProcess();
        SongDAO dao = new SongDAO(RuntimeEnvironment.getApplication());
        add(dao, 1, "mnm", 1, 10);
        add(dao, 2, "mnm", 1, 11);
        add(dao, 3, "stubru", 1, 12);
        add(dao, 4, "stubru", 2, 9);
        add(dao, 5, "gone", 1, 9);
        // The app starts only after the inserts, so the history loads all five songs.
        MainActivity activity = AppHost.start().activity.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppHost.idle();
        RecyclerView list = (RecyclerView) AppHost.view(activity, HistoryFragment.class, R.id.recycler_view_songs);
        // The list is filled from a background thread, so the looper runs until rows appear.
        AppHost.waitFor(() -> list.getChildCount() > 0);
        // Day 2 comes first. On day 1, Studio Brussel's song at 12 comes before MNM's at 10 and
        // 11, which come before "gone" at 9. Because "gone" is not a known station, its header
        // reads "Unknown station". Within the MNM section, T2 at 11 comes before T1 at 10.
        assertEquals(Arrays.asList(header(2, "Studio Brussel"), "T4", header(1, "Studio Brussel"), "T3",
                header(1, "MNM"), "T2", "T1", header(1, "Unknown station"), "T5"), AppHost.rows(list));
    }
}
