/*
 * Tests StationDAO and SongDAO directly on the application context, calling AppHost.newProcess
 * before each test. It covers accent- and case-insensitive fuzzy station search, how
 * populateFromJSON merges a station list with a saved order, history deduplication and clearing,
 * and the upgrade of a version 1 database. stationsJson parses the bundled raw stations resource
 * anew on each call, so a test can edit its copy freely.
 */
package com.valmevo.radiobelgium.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.valmevo.radiobelgium.AppHost;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.models.Song;
import com.valmevo.radiobelgium.models.Station;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
    }

    private static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station s : stations) names.add(s.getName());
        return names;
    }

    private JSONArray stationsJson() throws Exception {
        return new JSONArray(Utils.convertStreamToString(app.getResources().openRawResource(R.raw.stations)));
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndMatchesBelowThreeTenthsEdits() {
        StationDAO dao = new StationDAO(app);
        // Upper-case input without accents still finds the accented name.
        assertEquals(Collections.singletonList("Liège Classique"), names(dao.searchStations("LIEGE")));
        // A near miss still matches one station, while the third query is too far from every name
        // and matches none.
        assertEquals(Collections.singletonList("Hasselt Heat"), names(dao.searchStations("hasselheat")));
        assertEquals(Collections.emptyList(), names(dao.searchStations("lvenlounge")));
    }

    @Test
    public void populateKeepsSavedOrderAppendsNewDeletesMissing() throws Exception {
        StationDAO dao = new StationDAO(app);
        List<Station> stations = dao.getAllStations();
        // Saving the reversed list must make getAllStations return that order.
        Collections.reverse(stations);
        dao.saveOrder(stations);
        List<String> expected = names(stations);
        assertEquals(expected, names(dao.getAllStations()));

        JSONArray few = stationsJson();
        while (few.length() > 99) few.remove(0);
        dao.populateFromJSON(few);
        assertEquals(expected, names(dao.getAllStations()));

        JSONArray json = stationsJson();
        json.remove(0);
        // Drops the first station, appends a copy of the new first entry as identifier new, and
        // renames the second: the renamed station keeps its place, the dropped one goes and the
        // new one comes last.
        json.put(new JSONObject(json.getJSONObject(0).toString()).put("identifier", "new").put("name", "New"));
        json.getJSONObject(1).put("name", "Renamed");
        expected.set(expected.indexOf("Radio 2 Vlaams-Brabant"), "Renamed");
        expected.remove("Radio 1");
        expected.add("New");
        dao.populateFromJSON(json);
        assertEquals(expected, names(dao.getAllStations()));

        // An empty logo URL makes populateFromJSON throw, and no transaction may be left open
        // afterwards.
        json.getJSONObject(0).getJSONArray("logos").getJSONObject(2).put("url", "");
        assertThrows(IllegalArgumentException.class, () -> dao.populateFromJSON(json));
        assertFalse(dao.mDatabase.inTransaction());
    }

    @Test
    public void historyAddsStationsLatestSongOnceAndClearKeepsDiscoveries() {
        SongDAO dao = new SongDAO(app);
        Song a = dao.addSongToHistory("mnm", "A", "X");
        // Adding the same song for the same station again returns the existing row.
        assertEquals(a.getIdentifier(), dao.addSongToHistory("mnm", "A", "X").getIdentifier());
        // The same song on another station, and A again after B on the same station, each count as
        // new entries: four in all. The sleeps give each later add a later time.
        dao.addSongToHistory("stubru", "A", "X");
        SystemClock.sleep(1000);
        Song b = dao.addSongToHistory("mnm", "B", "X");
        SystemClock.sleep(1000);
        dao.addSongToHistory("mnm", "A", "X");
        assertEquals(4, dao.getAllSongs().size());

        b.setDiscovery(true);
        // Marking B as a discovery means clearHistory must keep it and delete the other three.
        dao.updateItem(b, false);
        dao.clearHistory();
        List<Song> left = dao.getAllSongs();
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).getTitle());
        assertTrue(left.get(0).isDiscovery());
    }

    @Test
    public void version1DatabaseIsUpgradedWithLogosFromStationId() {
        // Builds the old schema by hand, without logo columns, and sets version 1 so that opening
        // it through StationDAO runs the upgrade.
        SQLiteDatabase db = app.openOrCreateDatabase("radio", 0, null);
        db.execSQL("CREATE TABLE station (\"order\" INTEGER NOT NULL, station_id TEXT PRIMARY KEY NOT NULL,"
                + " name TEXT NOT NULL, low_streaming_url TEXT, medium_streaming_url TEXT, high_streaming_url TEXT)");
        db.execSQL("INSERT INTO station VALUES (?, ?, ?, ?, ?, ?)", new Object[] {0, "mnm", "MNM", "", "", ""});
        db.setVersion(1);
        db.close();
        Station mnm = new StationDAO(app).getStation("mnm");
        // After the upgrade each logo URL is the station_id followed by .png.
        assertEquals("mnm.png", Station.StationLogoSize.SMALL.getUrlForStation(mnm));
        assertEquals("mnm.png", Station.StationLogoSize.LARGE.getUrlForStation(mnm));
        assertEquals("mnm.png", mnm.getCastLogoURL());
    }
}
