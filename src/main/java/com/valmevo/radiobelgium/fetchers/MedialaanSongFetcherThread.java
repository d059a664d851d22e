/*
 * Polls a JSON plays endpoint for one station and publishes the newest track's title and artist. A
 * static table maps the app's station identifiers to the identifiers the server uses. The factory
 * reads the table's keys to route stations to this class, and the constructor uses it to build the
 * request URL once. The inherited run loop calls fetchSong on the background thread, and
 * publishSong hands each result to the callback.
 */
package com.valmevo.radiobelgium.fetchers;

import com.valmevo.radiobelgium.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedialaanSongFetcherThread extends SongFetcherThread {
    /**
     * Keys are the app's station identifiers and values are the server's identifiers. Adding an
     * entry here is enough for the factory to route that station to this class.
     */
    private static Map<String, String> serverIdentifiers = new HashMap<>();
    static {
        serverIdentifiers.put("joefm", "joe_fm");
        serverIdentifiers.put("joe70s", "joe_70s");
        serverIdentifiers.put("joe80s", "joe_80s");
        serverIdentifiers.put("joetop2000", "top2000");
        serverIdentifiers.put("qmusic", "qmusic_be");
        serverIdentifiers.put("qmusicworkalicious", "qbe_workalicious");
        serverIdentifiers.put("qmusicfavoriete40", "qbe_fav40");
        serverIdentifiers.put("qmusicnonstop", "qbe_nonstop");
        serverIdentifiers.put("qmusicruntoyou", "qbe_thema");
        serverIdentifiers.put("qmusicdance", "qbe_dance");
        serverIdentifiers.put("defouteradio", "foute_radio_be");
    }

    static Set<String> getStationIdentifiers() {
        // HashMap.keySet returns a live view of the table, not a copy, so callers must not modify
        // it.
        return serverIdentifiers.keySet();
    }

    private String apiUrl;

    public MedialaanSongFetcherThread(String stationIdentifier, Callback callback) {
        super(callback);
        String serverStationIdentifier = serverIdentifiers.get(stationIdentifier);
        // Unknown identifiers are rejected at construction time, before any thread is started.
        if (serverStationIdentifier == null) {
            throw new IllegalArgumentException("The specified station identifier doesn't have an associated Medialaan server identifier.");
        }
        // limit=1 and page=1 request only the most recent play, which is why only element 0 of the
        // array is read below.
        this.apiUrl = "http://api.qmusic.be/2.0/tracks/plays?limit=1&page=1&_station_id=" + serverStationIdentifier;
    }

    @Override
    void fetchSong() {
        try {
            URL songsUrl = new URL(this.apiUrl);
            HttpURLConnection connection = (HttpURLConnection) songsUrl.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();

                String line;
                // readLine drops line breaks, which is harmless here because JSON needs no
                // newlines between its tokens.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                JSONObject responseJson = new JSONObject(responseBuilder.toString());
                JSONArray songsJson = responseJson.getJSONArray("played_tracks");

                if (songsJson.length() > 0) {
                    JSONObject trackJson = (JSONObject) songsJson.get(0);
                    // These casts throw ClassCastException on an unexpected type, for example a
                    // JSON null where the artist object should be. That exception is caught
                    // together with the I/O and parse errors, so the round ends with nothing
                    // published.
                    final String title = (String) trackJson.get("title");
                    JSONObject artistJson = (JSONObject) trackJson.get("artist");
                    final String artist = Utils.toTitleCase((String) artistJson.get("name"));
                    publishSong(title, artist);
                }
            }
        } catch (IOException | JSONException | ClassCastException exception) {
            // Fail silently
        }
    }
}
