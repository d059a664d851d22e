/*
 * Looks up a track through Last.fm's track.getinfo call and returns the URI of the album image
 * that matches the requested size. Null title or artist become empty strings and both are
 * URL-encoded into the query. The XML response is parsed into a DOM with DOCTYPE declarations
 * refused where the parser allows it. An XPath expression then picks the image whose size
 * attribute comes from getIdentifierForSize. I/O, parser and XPath failures all yield null,
 * silently.
 */
package com.valmevo.radiobelgium.albumcovers.fetchers;

import android.net.Uri;

import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class LastFMAlbumCoverFetcher extends AlbumCoverFetcher {

    public static Uri retrieveAlbumCoverUri(String title, String artist, AlbumCoverSize size) {
        try {
            //URL encode title and artist
            if (title != null) {
                title = URLEncoder.encode(title, "UTF-8");
            } else {
                title = "";
            }

            // Encoding turns spaces into '+', so artist "Daft Punk" becomes Daft+Punk in the
            // query.
            if (artist != null) {
                artist = URLEncoder.encode(artist, "UTF-8");
            } else {
                artist = "";
            }


            //Construct request for the Last.fm API
            URL requestUrl = new URL("http://ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key=YOUR_LASTFM_API_KEY&artist=" + artist + "&track=" + title + "&autocorrect=1");

            //Open connection to the request URL
            URLConnection connection = requestUrl.openConnection();

            //Create the DocumentBuilderFactory
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            //Refuse DOCTYPE declarations and entity expansion in the response
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                //Not every parser implementation supports this feature
            }
            // Keeps entity references unexpanded even when the DOCTYPE feature above could not be
            // set.
            factory.setExpandEntityReferences(false);

            //Create a new DocumentBuilder
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            //Parse the document using the connection's InputStream
            Document document = documentBuilder.parse(connection.getInputStream());

            //Read the result via XPath
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            // For LARGE the expression is lfm[@status='ok']/track/album/image[@size='extralarge'].
            // evaluate returns a string even when no node matches, such as a failed status or a
            // missing album, so a Uri is still returned in that case.
            String albumCoverUri = xPath.evaluate("lfm[@status='ok']/track/album/image[@size='" + getIdentifierForSize(size) + "']", document);
            return Uri.parse(albumCoverUri);
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
            return null;
        }
    }

    /**
     * Maps each size one step up on Last.fm's scale. A null size or an unmapped constant throws a
     * RuntimeException, which the catch in retrieveAlbumCoverUri does not handle, so it reaches
     * the caller.
     */
    private static String getIdentifierForSize(AlbumCoverSize size) {
        switch (size) {
            case SMALL:
                return "medium";
            case MEDIUM:
                return "large";
            case LARGE:
                return "extralarge";
            default:
                throw new RuntimeException("Unsupported album cover size");
        }
    }
}
