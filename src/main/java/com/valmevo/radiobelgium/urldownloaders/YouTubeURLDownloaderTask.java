/*
 * Looks up a song's YouTube video on an AsyncTask's background thread. It sends one search request
 * for a single video, reads the JSON reply with Utils.convertStreamToString, and builds a watch
 * link from the first result's video id.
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
 * Looks up the watch link of the top YouTube video matching "artist title". Gives null when
 * nothing is found or on any error.
 */
public class YouTubeURLDownloaderTask extends AsyncTask<Song, Void, URL> {

    @Override
    protected URL doInBackground(Song... songs) {
        try {
            Song song = songs[0];
            // The artist and a space go before the title only when an artist is set, so artist "A"
            // and title "B" give "A B".
            String query = (song.getArtist() != null ? song.getArtist() + " " : "") + song.getTitle();

            // Unlike the Spotify task, the whole query is encoded in one go, so "A B" is sent as
            // q=A+B.
            URL requestUrl = new URL("https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&maxResults=1&key=YOUR_YOUTUBE_API_KEY&q=" + URLEncoder.encode(query, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String response = Utils.convertStreamToString(connection.getInputStream());
            // An empty items array means no match, and that case returns null before any id is
            // read.
            JSONArray items = new JSONObject(response).getJSONArray("items");
            if (items.length() == 0) return null;
            // The video id sits inside each result's "id" object and not at the top level of the
            // item.
            String videoId = items.getJSONObject(0).getJSONObject("id").getString("videoId");
            return new URL("https://www.youtube.com/watch?v=" + videoId);
        } catch (Exception e) {
            return null;
        }
    }
}
