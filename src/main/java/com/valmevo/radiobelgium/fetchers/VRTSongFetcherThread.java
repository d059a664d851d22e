/*
 * Polls an XML "on air" playlist service for one station and publishes the song playing now. A
 * static table maps the app's station identifiers to numeric channel codes; the factory routes
 * those identifiers here, and the constructor stores the code. Each fetchSong call, run from the
 * inherited polling loop, requests the XML and selects the title and artist of the entry marked
 * SONG and NOW with XPath. It trims and title-cases both before calling publishSong. Any network
 * or parse error ends that round without a result.
 */
package com.valmevo.radiobelgium.fetchers;

import com.valmevo.radiobelgium.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class VRTSongFetcherThread extends SongFetcherThread {
    /**
     * Keys are the app's station identifiers; values are the service's channel codes.
     */
    private static Map<String, Integer> stationCodes = new HashMap<>();
    static {
        stationCodes.put("mnm", 55);
        stationCodes.put("stubru", 41);
        stationCodes.put("mnmhits", 56);
        stationCodes.put("ketnethits", 3);
        stationCodes.put("radio1", 11);
        stationCodes.put("nieuwsplus", 13);
        stationCodes.put("radio2ant", 21);
        stationCodes.put("radio2vlb", 22);
        stationCodes.put("radio2lim", 23);
        stationCodes.put("radio2ovl", 24);
        stationCodes.put("radio2wvl", 25);
        stationCodes.put("klara", 31);
        stationCodes.put("klaracontinuo", 32);
        stationCodes.put("sporza", 12);
        stationCodes.put("stubrudetijdloze", 44);
        stationCodes.put("mnmurbanice", 57);
    }

    static Set<String> getStationIdentifiers() {
        return stationCodes.keySet();
    }

    private int stationCode;

    public VRTSongFetcherThread(String stationIdentifier, Callback callback) {
        super(callback);
        // The identifier must be a key of stationCodes, which the factory ensures when it creates
        // this fetcher.
        stationCode = stationCodes.get(stationIdentifier);
    }

    @Override
    void fetchSong() {
        try {
            // %02d pads codes below 10 to two digits, so 3 becomes "03" while 55 stays "55".
            String urlString = "http://services.vrt.be/playlist/onair?channel_code=" + String.format("%02d", stationCode);
            URL songUrl = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) songUrl.openConnection();

            // Both headers name the playlist XML media type, which is the format the parser below
            // reads.
            connection.setRequestProperty("Content-Type", "application/vnd.playlist.vrt.be.noa_1.0+xml");
            connection.setRequestProperty("Accept", "application/vnd.playlist.vrt.be.noa_1.0+xml");

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Don't expand entity references from the remote document.
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document doc = builder.parse(connection.getInputStream());

                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();

                String songQuery = "//onair[type = 'SONG' and onairType = 'NOW']/properties/property[key='TITLE']/value";
                String artistQuery = "//onair[type = 'SONG' and onairType = 'NOW']/properties/property[key='ARTISTNAME']/value";
                // evaluate returns the text of the first matching node in document order, or an
                // empty string if nothing matches. The empty check below is therefore what skips
                // rounds in which no song is on air.
                final String title = xpath.evaluate(songQuery, doc);
                final String artist = xpath.evaluate(artistQuery, doc);

                if (title == null || artist == null || title.isEmpty() || artist.isEmpty()) {
                    return;
                }

                publishSong(Utils.toTitleCase(title.trim()), Utils.toTitleCase(artist.trim()));
            }
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException | DOMException exception) {
            // Fail silently
        }
    }
}
