/*
 * Queries Spotify's search endpoint for the single best track match on artist and title, and
 * returns the URL of one of that track's album images. The whole body is read into a string, then
 * walked from tracks to the first item, its album, and that album's images. A non-200 status, an
 * empty item or image list, or an I/O or JSON error all give null. Size only chooses between the
 * two ends of the images array.
 */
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

public class SpotifyAlbumCoverFetcher extends AlbumCoverFetcher {

    public static Uri retrieveAlbumCoverUri(String title, String artist, AlbumCoverSize size) {
        try {
            //URL encode title and artist
            if (title != null) {
                title = URLEncoder.encode(title, "UTF-8");
            } else {
                title = "";
            }

            // Null values become empty strings. Spaces encode as '+', so "Daft Punk" and "One More
            // Time" give q=Daft+Punk%20One+More+Time below.
            if (artist != null) {
                artist = URLEncoder.encode(artist, "UTF-8");
            } else {
                artist = "";
            }

            //Construct request for the Spotify Search API
            URL requestUrl = new URL("https://api.spotify.com/v1/search/?type=track&limit=1&q=" + artist + "%20" + title);

            //Open connection to the request URL
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();

            //Check response code
            int responseCode = connection.getResponseCode();
            // getResponseCode sends the request. Any status other than 200 returns before the body
            // is read.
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
            // Only reached on success; exceptions thrown while reading skip this close.
            br.close();


            // A missing key makes getJSONObject or getJSONArray throw a JSONException, which is
            // caught below and turned into null.
            JSONObject tracks = new JSONObject(stringBuilder.toString()).getJSONObject("tracks");

            JSONArray items = tracks.getJSONArray("items");
            if (items.length() == 0) return null;
            JSONObject album = items.getJSONObject(0).getJSONObject("album");
            JSONArray images = album.getJSONArray("images");
            if (images.length() == 0) return null;
            // SMALL takes the last image and the other sizes take the first. With three images,
            // SMALL uses index 2, while MEDIUM and LARGE both use index 0 and get the same URL.
            JSONObject image = images.getJSONObject(size == AlbumCoverSize.SMALL ? images.length() - 1 : 0);
            return Uri.parse(image.getString("url"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
