/*
 * Describes one radio station: a fixed identifier, a name, three streaming URLs by quality and
 * three logo URLs, plus a sort order that can change. Logos are looked up by size. The nested size
 * enum picks the small or large logo URL and a subdirectory, and the last path segment of that URL
 * gives the file name. The resulting relative path is tried first among bundled app assets and
 * then under a logos folder in the app's private files directory, and getLogo and hasLogo both
 * follow that order.
 */
package com.valmevo.radiobelgium.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Station {
    /**
     * The only non-final field, so order can change after construction while every other value
     * stays as given.
     */
    private int order;
    final private String identifier;
    final private String name;
    final private String lowStreamingURL;
    final private String mediumStreamingURL;
    final private String highStreamingURL;
    final private String smallLogoURL;
    final private String largeLogoURL;
    final private String castLogoURL;

    public Station(int order,
                   String identifier,
                   String name,
                   String lowStreamingURL,
                   String mediumStreamingURL,
                   String highStreamingURL,
                   String smallLogoURL,
                   String largeLogoURL,
                   String castLogoURL) {
        this.order = order;
        this.identifier = identifier;
        this.name = name;
        this.lowStreamingURL = lowStreamingURL;
        this.mediumStreamingURL = mediumStreamingURL;
        this.highStreamingURL = highStreamingURL;
        this.smallLogoURL = smallLogoURL;
        this.largeLogoURL = largeLogoURL;
        this.castLogoURL = castLogoURL;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getLowStreamingURL() {
        return lowStreamingURL;
    }

    public String getMediumStreamingURL() {
        return mediumStreamingURL;
    }

    public String getHighStreamingURL() {
        return highStreamingURL;
    }

    protected String getSmallLogoURL() {
        return smallLogoURL;
    }

    protected String getLargeLogoURL() {
        return largeLogoURL;
    }

    public String getCastLogoURL() {
        return castLogoURL;
    }

    @Override
    public String toString()
    {
        return "Station{" +
                "order=" + order +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", lowStreamingURL='" + lowStreamingURL + '\'' +
                ", mediumStreamingURL='" + mediumStreamingURL + '\'' +
                ", highStreamingURL='" + highStreamingURL + '\'' +
                ", smallLogoURL='" + smallLogoURL + '\'' +
                ", largeLogoURL='" + largeLogoURL + '\'' +
                ", castLogoURL='" + castLogoURL + '\'' +
                '}';
    }

    /**
     * Opening the asset throws IOException when no bundled logo exists, and that failure is what
     * selects the downloaded file as the source instead.
     */
    public Drawable getLogo(Context context, StationLogoSize size) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(getBundledLogoPath(size));
            return Drawable.createFromStream(stream, null);
        } catch (IOException e) {
            return Drawable.createFromPath(getDownloadedLogoPath(context, size).getAbsolutePath());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hasLogo(Context context, StationLogoSize size) {
        try {
            // The asset is opened only to test that it exists and is closed at once; a missing
            // asset throws and falls through to the file check.
            context.getAssets().open(getBundledLogoPath(size)).close();
            return true;
        } catch (IOException e) {
            File file = getDownloadedLogoPath(context, size);
            return file.exists();
        }
    }

    /**
     * Mirrors the asset layout inside the files directory: a large logo URL ending in /img/one.png
     * maps to <filesDir>/logos/large/one.png. Only the path is built; the file may not exist.
     */
    public File getDownloadedLogoPath(Context context, StationLogoSize size) {
        File filesDir = new File(context.getFilesDir(), "logos");
        return new File(filesDir, getBundledLogoPath(size));
    }

    private String getBundledLogoPath(StationLogoSize size) {
        // Only the last path segment of the URL is kept, so query strings and parent folders do
        // not affect the local name.
        Uri logoUri = Uri.parse(size.getUrlForStation(this));
        String fileName = logoUri.getLastPathSegment();
        return size.getSubDirectory() + "/" + fileName;
    }

    /**
     * Each size carries the subdirectory used for both bundled and downloaded logos and selects
     * which of the station's logo URLs applies.
     */
    public enum StationLogoSize {
        SMALL("small"), LARGE("large");
        private String subDirectory;
        StationLogoSize(String subDirectory) {
            this.subDirectory = subDirectory;
        }
        public String getSubDirectory() {
            return this.subDirectory;
        }
        public String getUrlForStation(Station station) {
            switch (this) {
                case SMALL:
                    return station.getSmallLogoURL();
                case LARGE:
                    return station.getLargeLogoURL();
                // Not reached with the two constants above; a constant added without a matching
                // case would throw here.
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
