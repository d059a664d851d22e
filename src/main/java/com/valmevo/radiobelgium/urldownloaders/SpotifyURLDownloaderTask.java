/*
 * Looks up a song's Spotify track link on an AsyncTask's background thread. The artist and title
 * become one search query, the whole response body is read with Utils.convertStreamToString, and
 * the link is taken from the first track in the JSON.
 */
package com.valmevo.radiobelgium.urldownloaders;

import android.os.AsyncTask;

import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.models.Song;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the Spotify link of the top track matching "artist title", with the same search
 * request as SpotifyAlbumCoverFetcher. Gives null when nothing is found or on any error.
 */
public class SpotifyURLDownloaderTask extends AsyncTask<Song, Void, URL> {

    @Override
    protected URL doInBackground(Song... songs) {
        try {
            Song song = songs[0];
            // A missing field becomes empty text. Each part is encoded on its own, so spaces
            // become "+": artist "The Band" and title "Go" give "The+Band" and "Go".
            String title = song.getTitle() != null ? URLEncoder.encode(song.getTitle(), "UTF-8") : "";
            String artist = song.getArtist() != null ? URLEncoder.encode(song.getArtist(), "UTF-8") : "";

            // The artist comes first, and "%20" joins the two parts, so the example gives
            // q=The+Band%20Go.
            URL requestUrl = new URL("https://api.spotify.com/v1/search/?type=track&limit=1&q=" + artist + "%20" + title);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            // On any status other than 200 the method returns without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String response = Utils.convertStreamToString(connection.getInputStream());
            JSONArray items = new JSONObject(response).getJSONObject("tracks").getJSONArray("items");
            if (items.length() == 0) return null;
            // A missing key or a malformed link throws here, and the catch below turns that into
            // null.
            return new URL(items.getJSONObject(0).getJSONObject("external_urls").getString("spotify"));
        } catch (Exception e) {
            return null;
        }
    }
}
