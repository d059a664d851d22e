package com.valmevo.radiobelgium.albumcovers.fetchers;

import android.net.Uri;

import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscogsAlbumCoverFetcher extends AlbumCoverFetcher {


    private static String key = "YOUR_DISCOGS_KEY";
    private static String secret = "YOUR_DISCOGS_SECRET";

    /**
     * Two requests: search for the top release matching "artist title", then fetch that release
     * and return its first image. The size is ignored. Returns null on a non-200 response, empty
     * results, or any IO or JSON error.
     */
    public static Uri retrieveAlbumCoverUri(String title, String artist, AlbumCoverSize size) {
        try {
            //URL encode title and artist
            if (title != null) {
                // Null becomes empty so the query is still formed; with only an artist known the
                // query ends in "Artist%20".
                title = URLEncoder.encode(title, "UTF-8");
            } else {
                title = "";
            }

            if (artist != null) {
                artist = URLEncoder.encode(artist, "UTF-8");
            } else {
                artist = "";
            }

            //Construct the request for the Discogs search API
            URL requestUrl = new URL("https://api.discogs.com/database/search?per_page=1&key=" + key + "&secret=" + secret + "&type=release&q=" + artist + "%20" + title);

            //Open a connection to the request URL
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();

            //Check response code
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            //Create an InputStreamReader using the connection's input stream
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());

            //Create a BufferedReader using the input stream reader
            BufferedReader br = new BufferedReader(isr);

            //Read input line by line and add it to a StringBuilder
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }


            //Read results JSON array
            JSONArray results = new JSONObject(stringBuilder.toString()).getJSONArray("results");
            // No matching release means no cover.
            if (results.length() == 0) return null;
            JSONObject result = results.getJSONObject(0);


            /* Perform second request via Discogs API */
            //Construct second request URL using URL provides in first result
            URL request2Url = new URL(result.getString("resource_url") + "?key=" + key + "&secret=" + secret);

            //Open connection to second request URL
            HttpURLConnection connection2 = (HttpURLConnection) request2Url.openConnection();

            //Check response code
            int responseCode2 = connection2.getResponseCode();
            if (responseCode2 != HttpURLConnection.HTTP_OK) {
                return null;
            }

            //Create an InputStreamReader using the connection's input stream
            InputStreamReader isr2 = new InputStreamReader(connection2.getInputStream());

            //Create a BufferedReader using the input stream reader
            BufferedReader br2 = new BufferedReader(isr2);

            //Read input line by line and add it to a StringBuilder
            StringBuilder stringBuilder2 = new StringBuilder();
            String line2;
            while ((line2 = br2.readLine()) != null) {
                stringBuilder2.append(line2);
            }


            //Read images JSON array from result
            JSONObject result2 = new JSONObject(stringBuilder2.toString());
            // getJSONArray throws JSONException when "images" is absent, which the catch below
            // turns into null.
            JSONArray images = result2.getJSONArray("images");
            if (images.length() == 0) return null;

            // The first image is returned regardless of the requested size.
            return Uri.parse(images.getJSONObject(0).getString("uri"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
